/*
 * Answers three kinds of XML web service request over HTTP: traffic speed, speed limit and
 * timezone, each for a list of longitude/latitude locations. doGet and doPost both read the
 * xml_request parameter. takeXMLRequestAndReturnResponse parses it once to find the root element,
 * then passes the raw string to the matching process method. Each process method unmarshals the
 * request with JAXB, checks coordinates and opens a database connection from the datasource named
 * in a servlet context attribute. It maps locations to network edges through LocationAttributes
 * and marshals one response entry per location, holding either data or an error text. Failures
 * become RouteServerException, and reportException writes them back as a small escaped XML error
 * document.
 */
package oracle.spatial.router.ws;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.router.server.RouteServerException;
import oracle.spatial.router.util.RouterDataSource;
import oracle.spatial.router.util.RouterUtility;
import oracle.spatial.router.ws.models.LocationType;
import oracle.spatial.router.ws.models.SpeedLimitRequest;
import oracle.spatial.router.ws.models.SpeedLimitResponse;
import oracle.spatial.router.ws.models.TimezoneRequest;
import oracle.spatial.router.ws.models.TimezoneResponse;
import oracle.spatial.router.ws.models.TrafficSpeedRequest;
import oracle.spatial.router.ws.models.TrafficSpeedResponse;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Servlet handling speed limit and traffic speed web service requests.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class WSServlet extends HttpServlet {


    private String networkName = null;
    // Static, so it is shared by every instance; the process methods, parse and reportException
    // all log through it.
    static Logger log =  Logger.getLogger("oracle.spatial.router.ws.WSServlet");

    public WSServlet() {
    }

    public void init() {
        
        // Both context attributes are read here only to log them and to check the datasource. Each
        // process method reads both attributes again on every request, so they must be present in
        // the servlet context while requests are served.
        String datasource = (String) getServletContext().getAttribute("datasource");
        String networkName = (String) getServletContext().getAttribute("networkName");
                
        log.info("Data source : " + datasource);
        log.info("Network name : " + networkName);
        
        try {
            // The exception is thrown and caught inside this method, so a missing datasource only
            // logs an error and init still returns normally.
            if ( datasource == null )  {
                throw new RouteServerException("[WSE-0000: Cannot initialize WSServlet]");
            }
        } catch (Exception e) {
                e.printStackTrace();
                log.error("WSServlet initialization failed !!\n");
        }        
    }

    public void destroy() {
        System.err.println("BEGIN WSServlet.destroy()");

        if(log != null){
            log = null;
        }
        System.err.println("END WSServlet.destroy()");
    }

    public String getServletInfo() {
        return " WS Server";
    }

    public void doGet(HttpServletRequest inputRequest, HttpServletResponse outputResponse) throws ServletException, IOException {

        // GET is handled exactly like POST, so xml_request may come from the query string or from
        // a form body.
        doPost(inputRequest, outputResponse);
    }


    public void doPost(HttpServletRequest inputRequest, HttpServletResponse outputResponse) throws ServletException, IOException {

        // The request passes through DataValidator.sanitize before anything else, and the response
        // goes through the same call with the same arguments before it is written.
        String routeRequest = DataValidator.sanitize(inputRequest.getParameter("xml_request"), false, DataValidator.XML_ESCAPE_CHARS );
        String responseString = null;

        // The content type is set before getWriter so the writer is created for UTF-8. A failing
        // setCharacterEncoding is ignored because the content type already names the charset.
        outputResponse.setContentType("text/xml; charset=UTF-8");
        try { outputResponse.setCharacterEncoding("UTF-8"); } catch (Exception e) {}
        PrintWriter out = outputResponse.getWriter();

        try
        {
            // A missing parameter gives an empty body: only a debug line is logged and nothing is
            // written before the writer is closed.
            if ( routeRequest == null )  {
                Date time = new Date();
                log.debug("\n " + time.toString() + " : *** Server received null request ***");
            } else {
                responseString = takeXMLRequestAndReturnResponse(routeRequest);
                out.println(DataValidator.sanitize(responseString, false, DataValidator.XML_ESCAPE_CHARS));
            }

        } catch (Throwable t) {
            // Any Throwable, Errors included, is turned into an XML error document for the client
            // instead of propagating to the container.
            reportException(out, t);
        } finally {
            // reportException has already closed out on the error path; closing a PrintWriter a
            // second time has no effect.
            out.close();
        }
    }    
    
    
    public static void reportException(PrintWriter out, Throwable t) {
        
        // Builds a one-element XML error document whose root tag names the exception kind, logs
        // it, writes it to out and then closes out. RouteServerException and
        // RoutingEngineException contribute only their message; any other throwable contributes
        // its full stack trace, captured through err into errString. Text is escaped first, e.g.
        // the message [WSE-0001: x<y] becomes <RouteServerException>[WSE-0001:
        // x&lt;y]</RouteServerException>. A null message makes the StringBuffer constructor throw,
        // the catch only prints the stack trace, and nothing reaches the client.
        StringWriter errString = new StringWriter(4096);
        PrintWriter  err = new PrintWriter(errString);
        String exceptionMsg = null;
        StringBuffer strBuf = null;

        try {
            if(t instanceof RouteServerException) {
                strBuf = processXMLEntities(new StringBuffer(t.getMessage()));
                exceptionMsg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<RouteServerException>" + strBuf.toString() + "</RouteServerException>";
            } else if(t instanceof RoutingEngineException) {
                strBuf = processXMLEntities(new StringBuffer(t.getMessage()));
                exceptionMsg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<RoutingEngineException>" + strBuf.toString() + "</RoutingEngineException>";
            } else {
                t.printStackTrace(err);
                strBuf = processXMLEntities(new StringBuffer(errString.toString()));
                exceptionMsg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                               "<generic_error>" + strBuf.toString() + "</generic_error>";
            }
            log.error(exceptionMsg);
            out.println(exceptionMsg);
        } catch(Exception exc) {
            t.printStackTrace();
        } finally {
            try{
                out.close();
                errString.close();
                err.close();
           } catch(Exception exc){}
        }
       return;
    }
    
    
    public static StringBuffer processXMLEntities(StringBuffer strBuf) {
        
        // Replaces <, >, double quote and apostrophe with their entities in place, one character
        // kind per loop, and returns the same buffer it was given. Each loop rescans from the
        // start, which still ends because no replacement text contains the character being
        // replaced. For example, a<'b' becomes a&lt;&apos;b&apos;.
        int pos = -1;
        String strTemp = strBuf.toString();
        
        while((pos = strTemp.indexOf("<")) >= 0) {
            strBuf.replace(pos, pos + 1, "&lt;");
            strTemp = strBuf.toString();
        }
        while((pos = strTemp.indexOf(">")) >= 0) {
            strBuf.replace(pos, pos + 1, "&gt;");
            strTemp = strBuf.toString();
        }
        while((pos = strTemp.indexOf("\"")) >= 0) {
            strBuf.replace(pos, pos + 1, "&quot;");
            strTemp = strBuf.toString();
        }
        while((pos = strTemp.indexOf("'")) >= 0) {
            strBuf.replace(pos, pos + 1, "&apos;");
            strTemp = strBuf.toString();
        }
        return strBuf;
    }
    
    
    /**
     * Sanitizes the request and parses it into a DOM document.
     */
    private static XMLDocument parse(String xmlReq) throws RouteServerException {
        // The DOM built here is used only to find the root element; the process methods later
        // parse the original, unsanitized string again with their own parsers.
        String sanitizedReq = DataValidator.sanitizeXML(xmlReq, false, DataValidator.XML_ESCAPE_CHARS);
        DOMParser parser = null;
        StringReader strReader = null;
        XMLDocument xmldoc = null;

        // All parser settings must be applied before parse is called: no entity resolver,
        // standalone mode, entity references left unexpanded and an entity expansion depth of 1.
        parser = new DOMParser();
        parser.setEntityResolver(null);
        parser.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
        parser.setAttribute("oracle.xml.parser.XMLParser.UseDTDForValidation", Boolean.TRUE);
        parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
        parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);
        // non-validating mode
        parser.setValidationMode(0);

        strReader = new StringReader(sanitizedReq);
        try {
            parser.parse(strReader);
            xmldoc = parser.getDocument();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("XML Request : " + xmlReq + "\n Sanitized XML Request: " + sanitizedReq);
            throw new RouteServerException("[WSE-0001: Cannot parse your xml request]");
        } finally {
            // The reader is closed whether parsing succeeds or fails.
            strReader.close();
        }
        return xmldoc;
        
    }

    /**
     * This method controls how to treat the incoming xml_request.
     *
     * @param xmlReq          xml String
     * @exception             Exception
     */
    public String takeXMLRequestAndReturnResponse(String xmlReq) throws Exception {

        String response = null;

        // The log_request_xml init parameter, compared with true ignoring case, turns on logging
        // of each raw request. That logging happens only after the request has parsed.
        String logParam = getInitParameter("log_request_xml");
        XMLDocument xmldoc = null;
        
        // parse XML request
        xmldoc = parse(xmlReq);
        // Check input request
        XMLElement trafficSpeedRequest = null;
        XMLElement speedLimitRequest = null;

        // Each XPath names an absolute root element, so at most one of the three can match a
        // well-formed document. The tests below choose by root name in the order traffic speed,
        // speed limit, timezone.
        trafficSpeedRequest = (XMLElement) xmldoc.selectSingleNode("/trafficSpeedRequest");
        speedLimitRequest = (XMLElement) xmldoc.selectSingleNode("/speedLimitRequest");
        XMLElement timezoneRequest = (XMLElement) xmldoc.selectSingleNode("/timezoneRequest");
        
        if (logParam!=null && logParam.equalsIgnoreCase("true")) {
            log.info("\n" + xmlReq);
        }

        try {    
            
            if (trafficSpeedRequest != null) {
                // Each processor receives the raw xmlReq, not the sanitized text that parse used.
                response = processTrafficSpeedRequest(xmlReq);
            } else {
                if (speedLimitRequest != null)
                    response = processSpeedLimitRequest(xmlReq);
                else if (timezoneRequest != null)
                    response = processTimezoneRequest(xmlReq);
                else {
                    // Any other root element, such as <routeRequest>, ends here with WSE-0003.
                    log.error("WSServlet can only process speedLimitRequest and trafficSpeedRequest.\n");
                    throw new RouteServerException("[WSE-0003: WSServlet can only process speedLimitRequest"  +
                                                   " and trafficSpeedRequest]");
                }
            }

        } catch(Exception e) {
            // Every Exception from the processors, RouteServerException included, is rethrown as a
            // new RouteServerException with the same message. reportException therefore formats
            // them under the RouteServerException tag; only a message-less exception is replaced
            // by WSE-0002.
            if(e.getMessage() != null){
                throw new RouteServerException(e.getMessage());
            }
            else{
                log.error("Cannot traverse xml request doc.\n");
                throw new RouteServerException("[WSE-0002: Cannot traverse xml request doc]");
            }
        }
        return response;
    }
    
   /**
    * Validate longitude.
    */
   private static boolean validateLongitude(String longitude)
    {
        boolean valid = true;
        
        // String.matches has to cover the whole input, so the pattern allows leading whitespace
        // and an optional sign but no trailing text. Magnitudes 0 to 179 may take any fraction,
        // and 180 only zeros after the point: -122.4 and 180.00 pass, while 180.5, 181 and 12a
        // fail. Null and empty return false before the regex runs.
        if (longitude == null || longitude.length() == 0) return false;

        String regexLon = "\\s*[-+]?(180(\\.0+)?|((1[0-7]\\d)|([1-9]?\\d))(\\.\\d+)?)$";
        
        if (!longitude.matches(regexLon)) valid = false;
        return valid;
    }
    
    /**
    * Validate latitude.
    */
    public static boolean validateLatitude(String latitude)
    {
        boolean valid = true;
        
        // Accepts 0 to 89 with any fraction, or 90 with only zeros after the point, with optional
        // leading whitespace and sign. For example, 37.8 and -90.0 pass, while 90.5 and 91 fail;
        // null and empty return false.
        if (latitude == null || latitude.length() == 0) return false;
        
        String regexLat = "\\s*[-+]?([1-8]?\\d(\\.\\d+)?|90(\\.0+)?)$";

        if (!latitude.matches(regexLat)) valid = false;
        return valid;
    }
    
    /**
    * Rounds a value to one decimal place.
    */
    public static double round(double value) {
        
        // The pattern keeps one decimal place. The ENGLISH symbols force '.' as the separator, so
        // Double.parseDouble can read the text back under any default locale. DecimalFormat rounds
        // half-even, so 30.00012 becomes 30.0 and 48.28032 becomes 48.3.
        DecimalFormat oneDecimalFormat = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        return Double.parseDouble(oneDecimalFormat.format(value));
    }
    
    
    /**
     * Process Traffic Speed Request
     */
    public String processTrafficSpeedRequest(String inputRequest) throws LBSException, RemoteException, 
            RouteServerException, JAXBException {

        Connection dbConn = null;
        
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(TrafficSpeedRequest.class);
            TrafficSpeedRequest trafficSpeedRequest = null;        

            // Use JAXB to unmarshall the request into a Java object
            log.info("Unmarshalling Traffic Speed Request XML to Java Object");

            // DOCTYPE declarations are disallowed to prevent XXE
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            InputSource inSourceIS = null;

            StringReader reader_is = new StringReader(inputRequest);
            inSourceIS = new InputSource(reader_is);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            String DISALLOW_DOCTYPE_DECL
                    = "http://apache.org/xml/features/disallow-doctype-decl";
            dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            
            // builder.parse throws on any DOCTYPE because of the feature set just above. JAXB then
            // unmarshals from the finished DOM, and a parse error's message becomes the
            // RouteServerException text in the catch below.
            Document IS_doc = builder.parse(inSourceIS);
            trafficSpeedRequest = (TrafficSpeedRequest) jaxbUnmarshaller.unmarshal(
                    IS_doc);
            

            // get Traffic Speed requestId
            String requestId = trafficSpeedRequest.getRequestId();

            // A null requestId becomes WSE-0201 and an empty one WSE-0202. Both are caught below
            // and rethrown with the same message, trailing newline included.
            if(requestId == null) {
                log.info("Traffic Speed requestId is null.\n");
                throw new RouteServerException("[WSE-0201: Traffic Speed requestId is null]\n");
            }
            if(requestId.length() == 0) {
                log.info("Traffic Speed requestId is empty.\n");
                throw new RouteServerException("[WSE-0202: Traffic Speed requestId is empty]\n");
            }
            
                     
            // get unit
            String unit = trafficSpeedRequest.getUnit();
            
            // get long/lat array
            double[][] longlatArray = new double[(trafficSpeedRequest.getLocation()).size() ][2];
            
            // get ids array
            String[] ids = new String[(trafficSpeedRequest.getLocation()).size()];
            
            //get requestTimes array
            String[] requestTimes = new String[(trafficSpeedRequest.getLocation()).size()];
            
            //get timeFormat array
            String[] timeFormats = new String[(trafficSpeedRequest.getLocation()).size()];
            
            // All four arrays are indexed by the location's position in the request, so index i
            // names the same location through edge lookup, speed calculation and response
            // building.
            log.info("Number of locations is " +  (trafficSpeedRequest.getLocation()).size());
            // find all location ids longitude and latitude and
            // check if longitude and latitude are valid
            for (int i = 0; i < trafficSpeedRequest.getLocation().size();i++)
            {        
               LocationType l = trafficSpeedRequest.getLocation().get(i);
               

               String id = l.getId();
               String srcLon = l.getLongitude();
               String srcLat = l.getLatitude();
               String requestTime = l.getRequestTime();
               String timeFormat = l.getTimeFormat();
               
               log.info("location id = " +id + ": " + srcLon + srcLat);
               
               // validate longitude
               if(!validateLongitude(srcLon)) {
                    // An invalid coordinate is replaced by 180.1 or 90.1, values outside the
                    // ranges the validators accept. Double.parseDouble then never sees malformed
                    // text, and the location keeps its slot in every array.
                    srcLon = "180.1";
                    log.error("Invalid Longitude.\n");
               }    
               
               if(!validateLatitude(srcLat)) {
                    srcLat = "90.1";
                    log.error("Invalid Latitude.\n");
               }
               
                // put id,longlat, requestTime and timeFormat into an array
               ids[i] = id;
               // Column 0 holds longitude and column 1 latitude, the layout handed to
               // findEdgeIdsInNetwork.
               longlatArray[i][0] = Double.parseDouble(srcLon);
               longlatArray[i][1] = Double.parseDouble(srcLat);
               requestTimes[i] = requestTime;
               timeFormats[i] = timeFormat;
               
            }

            //get network name
            String networkName = (String) getServletContext().getAttribute("networkName");
            
            String datasource = (String) getServletContext().getAttribute("datasource");
            // A new RouterDataSource is built from the context attribute for every request; the
            // connection it gives is closed in the finally block.
            RouterDataSource dataSource = new RouterDataSource(datasource);
            dbConn = dataSource.getConnection();
            
            if(dbConn == null) {
                log.info("DB connection is null\n");
                throw new RouteServerException("[WSE-0004: Database not connected]");
            }
            log.info("Network name : " + networkName);
       
            //get edgeids from the longlatArray
            long edgeIds[] = LocationAttributes.findEdgeIdsInNetwork(dbConn, networkName, longlatArray);
            
            // create an speed limit array to store the speed limit of each location
            double[] speedLimits = new double[ids.length];

            //create an traffic speed array to store the traffic speed of each location
            double[] trafficSpeeds = new double[ids.length];
            
            
            // edgeIds is read with the same index as longlatArray, one edge per location. The
            // response loop treats 0 as no edge found.
            for (int i = 0; i < ids.length;i++)
            {    
                // get speed limit of that point from the method findSpeedLimit
                double speedLimitValue = LocationAttributes.findSpeedLimit(dbConn, edgeIds[i]);

                //speed limit in mph by default 
                float factor = 2.2369418f;
                // This initial value is always replaced from timeFormats[i] at 468 before it is
                // read.
                String tFormat = "10 Feb 2017 10:00";
                String reqTime = null;
                // The factors convert metres per second to mph (2.2369418) and to km/h (3.6), so
                // findSpeedLimit's value is treated as m/s: 13.4112 gives 30.0 mph or 48.3 km/h.
                // An unknown unit such as knots keeps the mph factor and sets unit to mph. Later
                // iterations then take the mph branch silently.
                if (unit != null){
                    if (unit.equalsIgnoreCase("mph")){
                        //speed limit in mph
                        factor = 2.2369418f;
                    } else if (unit.equalsIgnoreCase("kmph")){
                        //speed limit in kmph
                        factor = 3.6f;
                    } else {
                        unit = "mph";
                        log.info("Traffic Speed requestId = " +requestId + "\n" + "unit is empty or incorrect. Set to default value mph.\n");
                    }
                } else {
                    log.info("Traffic Speed requestId = " +requestId + "\n" + "Set to default value mph.\n");
                    unit = "mph";
                }

                // A speed limit is computed for every location, including those with no id or no
                // edge. The response loop decides whether it is shown.
                speedLimits[i] = round(speedLimitValue * factor);

                reqTime = requestTimes[i]; 
                tFormat = timeFormats[i];

                // A null requestTime skips the traffic lookup and leaves trafficSpeeds[i] at 0, so
                // the response reports No request time. An empty string is not null and still
                // reaches findTrafficSpeed with the default format.
                if(reqTime == null) {
                    log.error("Traffic Speed requestId = " +requestId + "\n" + "missing requestTime input.\n"); 
                    continue;
                } else {
                    if (tFormat == null) {
                        tFormat = "dd MMM yyyy HH:mm";
                        log.info("Traffic Speed requestId = " +requestId + "\n" + "timeFormat is missing Set timeFormat to default value dd MMM yyyy HH:mm.\n"); 
                    }
                    //get traffic speed of that point
                    float traffic_factor;
                    // unit is already mph or kmph here, ignoring case. The traffic value is
                    // treated as km/h: kmph keeps it and mph multiplies by 0.621371. The int cast
                    // truncates, so 50 km/h gives 31.06855 and then 31, and anything below 1
                    // becomes 0.
                    if (unit.equalsIgnoreCase("kmph")){
                        traffic_factor = 1.0f;
                    } else {
                        traffic_factor = 0.621371f;
                    }
                    double trafficSpeedResult = LocationAttributes.findTrafficSpeed(dbConn,edgeIds[i],reqTime,tFormat);
                    trafficSpeeds[i] = (int)(trafficSpeedResult * traffic_factor);
                }
                
            }

            //creating jaxb output
            JAXBContext jaxbContext2 = JAXBContext.newInstance(TrafficSpeedResponse.class);

            
            TrafficSpeedResponse.EdgeResponse edgeResponse;

            // The response carries the requestId and the normalised unit rather than the unit as
            // sent, except when there are no locations and the loop above never ran.
            TrafficSpeedResponse trafficSpeedResponse = new TrafficSpeedResponse();
            trafficSpeedResponse.setRequestId(requestId);
            trafficSpeedResponse.setUnit(unit);
            
            
            // Each location adds exactly one EdgeResponse, in request order. The checks run by
            // priority: missing id, edge 0, speed limit 0.0, missing or empty request time, then
            // traffic speed not above zero. A field is set only once the earlier checks pass, so a
            // location with no speed limit gets no traffic speed even if one was computed.
            for (int i = 0; i < ids.length;i++) {

                edgeResponse = new TrafficSpeedResponse.EdgeResponse();
                if (ids[i] != null && ids[i].length() != 0){
                    edgeResponse.setLocationId(ids[i]);

                    //no edge found = not valid input
                    if(edgeIds[i] == 0) {
                        edgeResponse.setError("Invalid location input.");
                        (trafficSpeedResponse.getEdgeResponse()).add(edgeResponse);  
                        log.error("location id = " +ids[i] + ": " + "Invalid location input. The location not covered by the data set.");
                    } else {
                        edgeResponse.setEdgeId(edgeIds[i]);
                        if (speedLimits[i] == 0) {
                            edgeResponse.setError("No speed limit data.");
                            (trafficSpeedResponse.getEdgeResponse()).add(edgeResponse);  

                            log.error("location id = " +ids[i] + ": " + "No speed limit data. Speed limit data does not exsit in the dataset.");
                        } else {
                            edgeResponse.setSpeedLimit(speedLimits[i]);
                            if (requestTimes[i] == null || requestTimes[i].length() == 0) {
                                edgeResponse.setError("No request time.");
                                (trafficSpeedResponse.getEdgeResponse()).add(edgeResponse);
                                
                                log.error("location id = " +ids[i] + ": " + "No request time.");
                            } else {
                                edgeResponse.setRequestTime(requestTimes[i]);
                                if (trafficSpeeds[i] <=0) {
                                    // The requestTime set at 528 is cleared again, so a failed
                                    // traffic lookup carries only the location id, edge id, speed
                                    // limit and error.
                                    edgeResponse.setRequestTime(null);
                                    edgeResponse.setError("No traffic speed data.");
                                    (trafficSpeedResponse.getEdgeResponse()).add(edgeResponse);  

                                    log.error("location id = " +ids[i] + ": " + "Invalid location input. The location not covered by the data set.");
                                } else {
                                    edgeResponse.setTrafficSpeed(trafficSpeeds[i]);
                                    (trafficSpeedResponse.getEdgeResponse()).add(edgeResponse);  
                                }
                            }
                        }
                    }
                } else {
                    edgeResponse.setError("No location id.");
                    (trafficSpeedResponse.getEdgeResponse()).add(edgeResponse);  

                    log.error("No location id. The id is empty or the id tag is missing.");
                }
            }

            Marshaller jaxbMarshaller = jaxbContext2.createMarshaller();

            // output pretty printed
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            StringWriter outputIS = new StringWriter();
            
            jaxbMarshaller.marshal(trafficSpeedResponse, outputIS);
            return outputIS.toString();

        } catch(Exception e){
            e.printStackTrace();
            // Every Exception, including the RouteServerExceptions thrown above and JAXB or parse
            // errors, is rethrown as RouteServerException with the same message. WSE-0200 is used
            // only when that message is null.
            if(e.getMessage() != null){
                throw new RouteServerException(e.getMessage());
            }else{
                throw new RouteServerException("[WSE-0200: Traffic Speed Request Proccessing Exception]");
            }
        } finally {
            // Runs on every exit from the try. dbConn is still null when the failure came before
            // the connection was opened.
            RouterUtility.closeConnection(dbConn);
        }
    }   
    
    /**
     * Process Speed Limit Request
     */
    public String processSpeedLimitRequest(String inputRequest) throws LBSException, RemoteException, 
            RouteServerException, JAXBException {

        Connection dbConn = null;
        
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(SpeedLimitRequest.class);
            SpeedLimitRequest speedLimitRequest = null;        

            // Use JAXB to unmarshall the request into a Java object
            log.info("Unmarshalling Speed Limit Request XML to Java Object");

            // DOCTYPE declarations are disallowed to prevent XXE
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            InputSource inSourceIS = null;

            StringReader reader_is = new StringReader(inputRequest);
            inSourceIS = new InputSource(reader_is);

            // Same path as the traffic method: a DOM builder that rejects any DOCTYPE, then JAXB
            // unmarshalling from the finished DOM.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            String DISALLOW_DOCTYPE_DECL
                    = "http://apache.org/xml/features/disallow-doctype-decl";
            dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            
            Document IS_doc = builder.parse(inSourceIS);
            speedLimitRequest = (SpeedLimitRequest) jaxbUnmarshaller.unmarshal(
                    IS_doc);

            // get Speed Limit requestId
            String requestId = speedLimitRequest.getRequestId();
            // A null requestId becomes WSE-0101 and an empty one WSE-0102, rethrown with the same
            // message by the catch below.
            if(requestId == null) {
                log.info("Speed Limit requestId is null.\n");
                throw new RouteServerException("[WSE-0101: Speed Limit requestId is null]\n");
            }
            if(requestId.length() == 0) {
                log.info("Speed Limit requestId is empty.\n");
                throw new RouteServerException("[WSE-0102: Speed Limit requestId is empty]\n");
            }
            
                     
            // get unit
            String unit = speedLimitRequest.getUnit();
            
            // get long/lat array
            double[][] longlatArray = new double[(speedLimitRequest.getLocation()).size() ][2];
            
            // get ids array
            String[] ids = new String[(speedLimitRequest.getLocation()).size()];

            
            log.info("Number of locations is " +  (speedLimitRequest.getLocation()).size());
            // find all location ids longitude and latitude and
            // check if longitude and latitude are valid
            for (int i = 0; i < speedLimitRequest.getLocation().size();i++)
            {        
               LocationType l = speedLimitRequest.getLocation().get(i);
               

               String id = l.getId();
               String srcLon = l.getLongitude();
               String srcLat = l.getLatitude();
               
               log.info("location id = " +id + ": " + srcLon + srcLat);
               
               // validate longitude
               if(!validateLongitude(srcLon)) {
                    // Invalid coordinates are replaced by out-of-range values that still parse, so
                    // each location keeps its index.
                    srcLon = "180.1";
                    log.error("Invalid longitude.\n");
               }    
               
               if(!validateLatitude(srcLat)) {
                    srcLat = "90.1";
                    log.error("Invalid latitude.\n");
               }
               
                // put id,longlat into an array
               ids[i] = id;
               longlatArray[i][0] = Double.parseDouble(srcLon);
               longlatArray[i][1] = Double.parseDouble(srcLat);   
            }

 
            //get network name
            String networkName = (String) getServletContext().getAttribute("networkName");
            
            String datasource = (String) getServletContext().getAttribute("datasource");
            RouterDataSource dataSource = new RouterDataSource(datasource);
            dbConn = dataSource.getConnection();
            
            if(dbConn == null) {
                log.info("DB connection is null\n");
                throw new RouteServerException("[WSE-0004: Database not connected]");
            }
            log.info("Network name : " + networkName);

            //get edgeids from the longlatArray
            long edgeIds[] = LocationAttributes.findEdgeIdsInNetwork(dbConn, networkName, longlatArray);
 
            // create an speed limit array to store the speed limit of each location
            double[] speedLimits = new double[ids.length];
                  
            for (int i = 0; i < ids.length;i++)
            {    
                // get speed limit of that point from the method findSpeedLimit
                double speedLimitValue = LocationAttributes.findSpeedLimit(dbConn, edgeIds[i]);

                //speed limit in mph by default 
                float factor = 2.2369418f;
                // Same unit rule as the traffic method: m/s times 2.2369418 for mph or 3.6 for
                // km/h, rounded to one decimal. A missing or unknown unit becomes mph from the
                // first location on.
                if (unit != null){
                    if (unit.equalsIgnoreCase("mph")){
                        //speed limit in mph
                        factor = 2.2369418f;
                    } else if (unit.equalsIgnoreCase("kmph")){
                        //speed limit in kmph
                        factor = 3.6f;
                    } else {
                        unit = "mph";
                        log.info("Speed Limit requestId = " +requestId + "\n" + "unit is empty or incorrect. Set unit to default value mph.\n");
                    }
                } else {
                    log.info("Speed Limit requestId = " +requestId + "\n" + "Set unit to default value mph.\n");
                    unit = "mph";
                }

                speedLimits[i] = round(speedLimitValue * factor);

                
            }

            //creating jaxb output
            JAXBContext jaxbContext2 = JAXBContext.newInstance(SpeedLimitResponse.class);

            
            SpeedLimitResponse.EdgeResponse edgeResponse;

            SpeedLimitResponse speedLimitResponse = new SpeedLimitResponse();
            speedLimitResponse.setRequestId(requestId);
            speedLimitResponse.setUnit(unit);
            
            // One EdgeResponse per location in request order. The checks are missing id, then edge
            // 0, then a converted speed limit that rounded to 0.0; only a location passing all
            // three gets its speed limit.
            for (int i = 0; i < ids.length;i++) {

                edgeResponse = new SpeedLimitResponse.EdgeResponse();
                if (ids[i] != null && ids[i].length() != 0){
                    edgeResponse.setLocationId(ids[i]);

                    //no edge found = not valid input
                    if(edgeIds[i] == 0) {
                        edgeResponse.setError("Invalid location input.");
                        (speedLimitResponse.getEdgeResponse()).add(edgeResponse);
                        log.error("location id = " +ids[i] + ": " + "Invalid location input. The location not covered by the data set.");
                    } else {
                        edgeResponse.setEdgeId(edgeIds[i]);
                        if (speedLimits[i] == 0) {
                            edgeResponse.setError("No speed limit data.");
                            (speedLimitResponse.getEdgeResponse()).add(edgeResponse);   
                            log.error("location id = " +ids[i] + ": " + "No speed limit data. Speed limit data does not exsit in the data set.");                    
                        } else {
                            edgeResponse.setSpeedLimit(speedLimits[i]);
                            (speedLimitResponse.getEdgeResponse()).add(edgeResponse);  
                        }
                    } 
                } else {
                    edgeResponse.setError("No location id.");
                    (speedLimitResponse.getEdgeResponse()).add(edgeResponse);  
                    
                    log.error("No location id. The id is empty or the id tag is missing.");
                }
            }

            Marshaller jaxbMarshaller = jaxbContext2.createMarshaller();

            // output pretty printed
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            StringWriter outputIS = new StringWriter();
            
            jaxbMarshaller.marshal(speedLimitResponse, outputIS);
            return outputIS.toString();
            
            
        } catch(Exception e){
            e.printStackTrace();
            // Rethrown with the same message; WSE-0100 is used only when the message is null.
            if(e.getMessage() != null){
                throw new RouteServerException(e.getMessage());
            }else{
                throw new RouteServerException("[WSE-0100: Speed Limit Request Proccessing Exception]");
            }
        } finally {
            // Closes the connection on every exit after the try starts.
            RouterUtility.closeConnection(dbConn);
        }
    }   
    
    /**
     * Process Time Zone Request
     */
    public String processTimezoneRequest(String inputRequest) throws LBSException, RemoteException, 
            RouteServerException, JAXBException {

        Connection dbConn = null;
        
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(TimezoneRequest.class);
            TimezoneRequest timezoneRequest = null;
            XMLInputFactory xif = null;

            // The request is read through StAX with external entities and DTD support turned off,
            // then unmarshalled straight from the stream reader. No unit is read for timezone
            // requests.
            xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            StreamSource ss = new StreamSource(new StringReader(inputRequest));
            XMLStreamReader xsr = xif.createXMLStreamReader(ss);

            // Use JAXB to unmarshall the request into a Java object
            log.info("Unmarshalling Timezone Request XML to Java Object");

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            timezoneRequest = (TimezoneRequest) jaxbUnmarshaller.unmarshal(xsr);

            // get Timezone requestId
            String requestId = timezoneRequest.getRequestId();
            // A null requestId becomes WSE-0X01 and an empty one WSE-0X02.
            if(requestId == null) {
                log.info("Timezone requestId is null.\n");
                throw new RouteServerException("[WSE-0X01: Timezone requestId is null]\n");
            }
            if(requestId.length() == 0) {
                log.info("Timezone requestId is empty.\n");
                throw new RouteServerException("[WSE-0X02: Timezone requestId is empty]\n");
            }
            
            // get long/lat array
            double[][] longlatArray = new double[(timezoneRequest.getLocation()).size() ][2];
            
            // get ids array
            String[] ids = new String[(timezoneRequest.getLocation()).size()];

            
            log.info("Number of locations is " +  (timezoneRequest.getLocation()).size());
            // find all location ids longitude and latitude and
            // check if longitude and latitude are valid
            for (int i = 0; i < timezoneRequest.getLocation().size();i++)
            {        
               LocationType l = timezoneRequest.getLocation().get(i);
               

               String id = l.getId();
               String srcLon = l.getLongitude();
               String srcLat = l.getLatitude();
               
               log.info("location id = " +id + ": " + srcLon + srcLat);
               
               // validate longitude
               if(!validateLongitude(srcLon)) {
                    // Same out-of-range substitution as in the other processors, so parsing cannot
                    // fail and indexes stay aligned.
                    srcLon = "180.1";
                    log.error("Invalid longitude.\n");
               }    
               
               if(!validateLatitude(srcLat)) {
                    srcLat = "90.1";
                    log.error("Invalid latitude.\n");
               }
               
                // put id,longlat into an array
               ids[i] = id;
               longlatArray[i][0] = Double.parseDouble(srcLon);
               longlatArray[i][1] = Double.parseDouble(srcLat);   
            }

 

            //get network name
            String networkName = (String) getServletContext().getAttribute("networkName");
            
            String datasource = (String) getServletContext().getAttribute("datasource");
            RouterDataSource dataSource = new RouterDataSource(datasource);
            dbConn = dataSource.getConnection();
            
            if(dbConn == null) {
                log.info("DB connection is null\n");
                throw new RouteServerException("[WSE-0004: Database not connected]");
            }
            
            log.info("Network name : " + networkName);
       
            //get edgeids from the longlatArray
            long edgeIds[] = LocationAttributes.findEdgeIdsInNetwork(dbConn, networkName, longlatArray);
 
            // create an array to store the timezone id of each location
            String[] timezoneIds = new String[ids.length];
                  
            // A timezone id is looked up for every location, including those whose edge is 0. The
            // response loop treats null as no timezone data.
            for (int i = 0; i < ids.length;i++)
            {    
                timezoneIds[i] = LocationAttributes.findTimezoneForEdge(dbConn, edgeIds[i]);
            }

            //creating jaxb output
            JAXBContext jaxbContext2 = JAXBContext.newInstance(TimezoneResponse.class);

            
            TimezoneResponse.EdgeResponse edgeResponse;

            // No unit is set on the timezone response; offsets are in seconds.
            TimezoneResponse timezoneResponse = new TimezoneResponse();
            timezoneResponse.setRequestId(requestId);
            
            for (int i = 0; i < ids.length;i++) {

                edgeResponse = new TimezoneResponse.EdgeResponse();
                if (ids[i] != null && ids[i].length() != 0){
                    edgeResponse.setLocationId(ids[i]);

                    //no edge found = not valid input
                    if(edgeIds[i] == 0) {
                        edgeResponse.setError("Invalid location input.");
                        (timezoneResponse.getEdgeResponse()).add(edgeResponse);
                        log.error("location id = " +ids[i] + ": " + "Invalid location input. The location not covered by the data set.");
                    } else {
                        edgeResponse.setEdgeId(edgeIds[i]);
                        if (timezoneIds[i] == null) {
                            edgeResponse.setError("No timezone data.");
                            (timezoneResponse.getEdgeResponse()).add(edgeResponse);  

                            log.error("location id = " +ids[i] + ": " + "No timezone data. Timezone data does not exsit in the data set.");
                        } else {
                            edgeResponse.setTimezoneId(timezoneIds[i]);
                            // TimeZone.getTimeZone falls back to GMT for an id Java does not know.
                            // Offsets come in milliseconds and are divided by 1000, so raw 3600000
                            // and DST savings 3600000 give 3600 and 3600. The long name is the
                            // daylight variant whenever the zone has DST savings at all, not only
                            // while DST is in effect, and it uses the JVM's default locale.
                            TimeZone tzone = TimeZone.getTimeZone(timezoneIds[i]);
                            int rawOffsetInSec = tzone.getRawOffset()/1000;
                            int dstOffsetInSec = tzone.getDSTSavings()/1000;
                            String tzoneName = tzone.getDisplayName(dstOffsetInSec != 0,TimeZone.LONG);
                            edgeResponse.setRawOffset(rawOffsetInSec);
                            edgeResponse.setDstOffset(dstOffsetInSec);
                            edgeResponse.setTimezoneName(tzoneName);
                            
                            (timezoneResponse.getEdgeResponse()).add(edgeResponse);  
                        }
                    } 
                } else {
                    edgeResponse.setError("No location id.");
                    (timezoneResponse.getEdgeResponse()).add(edgeResponse);  
                    
                    log.error("No location id. The id is empty or the id tag is missing.");
                }
            }

            Marshaller jaxbMarshaller = jaxbContext2.createMarshaller();

            // output pretty printed
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            StringWriter outputIS = new StringWriter();
            
            jaxbMarshaller.marshal(timezoneResponse, outputIS);
            return outputIS.toString();
        } catch(Exception e){
            e.printStackTrace();
            // Rethrown with the same message; WSE-0X00 is used only when the message is null.
            if(e.getMessage() != null){
                throw new RouteServerException(e.getMessage());
            }else{
                 throw new RouteServerException("[WSE-0X00: Timezone Request Proccessing Exception]");
            }
        } finally {
            // Closes the connection on every exit; dbConn is still null if the failure happened
            // before it was opened.
            RouterUtility.closeConnection(dbConn);
        }
    }   

}
