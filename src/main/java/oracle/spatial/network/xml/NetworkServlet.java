/*
 * Serves network analysis requests over HTTP. init starts a background thread that runs startup,
 * which attaches a log file, loads the LOD configuration and looks up a JNDI data source into the
 * volatile dataSource field. doGet delegates to doPost. doPost sends restart and connection
 * requests, admin role only, to their handlers and everything else to doNetworkAnalysis. Analysis
 * parses the xml_request parameter into a DOM element, borrows a connection for XMLNetworkManager,
 * writes the serialized result and closes the connection in finally. destroy and doRestart both
 * call shutdown to close the data source, and restart then runs startup again.
 */
package oracle.spatial.network.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * NDM module servlet. 
 * The doPost method accepts a XML request in the HTTP parameter 
 * "xml_request" and writes the XML result of the network analysis.
 * The parameters "restart=true" and "connection=true" restart the 
 * servlet or set a new database connection instead; they are taken
 * from a caller in the security role "ndm-admin" only.
 */

public class NetworkServlet extends HttpServlet 
{
	/**
	 * Shared logger; startup adds the log file as a global output stream, so later messages from
	 * every logger go there too.
	 */
	private static final Logger    logger = Logger.getLogger(NetworkServlet.class.getName());

	private static final String NETWORK_ANALYSIS_SCHEMA = "oracle/spatial/network/xml/networkAnalysis.xsd";
	
	/** the security role (web.xml) allowed to restart the servlet or set its connection */
	private static final String ADMIN_ROLE = "ndm-admin";
	
	/**
	 * Volatile because the starter thread, restart and doSetDataSource replace it while request
	 * threads read it.
	 */
	private volatile DbDataSource			    dataSource;
	
	
	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
		
		// startup runs off the container's init thread, so init returns before the configuration
		// and data source are loaded.
		new Thread(new NetworkServletStarter()).start();
	}
		
	
	private void startup() 
	{
		ServletConfig config = getServletConfig();
		String homeRealPath = config.getServletContext().getRealPath("/");
				
		String logFile = config.getInitParameter("logFile");
		// Default path is <webapp root>/WEB-INF/log/network.log, built from the context's real
		// path.
		if (logFile == null) logFile = homeRealPath + File.separator + "WEB-INF" + File.separator 
				                        + "log" + File.separator + "network.log";
		try 
		{
		    // If the file cannot be opened, the error is printed to standard output and startup
		    // continues without a log file.
		    Logger.addGlobalOutputStream(new PrintStream(new FileOutputStream(logFile)));
		}
		catch (Exception e)
		{
		    System.out.println("Configure log file failed!");
		    e.printStackTrace();
		}
		
		String configFile = config.getInitParameter("lod_config_file");
		// A blank or whitespace-only parameter also falls back to WEB-INF/config/LODConfigs.xml.
		if (configFile == null || configFile.trim().length()==0)
			configFile = homeRealPath + File.separator + "WEB-INF" + File.separator + "config" + File.separator + "LODConfigs.xml";
		
		FileInputStream configInputStream = null;
		try
		{
			// If the file is missing, configInputStream stays null and is still handed to
			// loadConfig; any failure there is only logged.
			configInputStream = new FileInputStream(configFile);
		}
		catch (Exception e) 
		{
			logger.warn("Cannot find NDM configuration file: " + configFile);
			logger.info(e);
		}
		try
		{
			ConfigManager.getConfigManager().loadConfig(configInputStream);		
		} 
		catch (Exception e) 
		{
			logger.error("Load NDM configuration failed!");
			logger.error(e);
		}
		
		try 
		{
			String dataSourceJNDI = config.getInitParameter("jndi_datasource");
			// Lookup failures are caught and logged inside setDataSource, leaving dataSource as it
			// was.
			setDataSource(dataSourceJNDI);
		}
		catch (SQLException e) 
		{
			logger.fatal("Set database connection failed!");
			logger.error(e);
		}
		
		logger.info("Oracle Spatial NDM NetworkServlet started!");
	}

	
	/**
	 * Resolves a DataSource by JNDI name and wraps it in DbDataSource. Unlike the URL overload, it
	 * does not close the previous source; any exception is logged and the field keeps its old
	 * value.
	 */
	private void setDataSource(String dataSourceJNDI) throws SQLException
	{
		try 
		{
			InitialContext ctx = new InitialContext();
			DataSource ds =  (DataSource) ctx.lookup(dataSourceJNDI);
			dataSource = new DbDataSource(ds);
		}
		catch (Exception e) 
		{
			System.out.println("data source 2 not found.");
			logger.error(e);
		}
	}
	
	/**
	 * Called by destroy and, before startup, by doRestart.
	 */
	private void shutdown() 
	{
		closeDataSource();
		
		logger.info("Oracle Spatial NDM NetworkServlet shutdown!");
	}
	

	@Override
	public void destroy() 
	{
		shutdown();
		
		logger.info("Oracle Spatial NDM NetworkServlet destroyed!");
	}


	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		doPost(req, resp);
	}


	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		// Restart is checked first, so it wins when both restart and connection are "true";
		// matching is exact and case-sensitive.
		String restartParam = req.getParameter("restart");
		if (restartParam != null && restartParam.equals("true"))
		{
			// The role check comes before any action, so a non-admin caller gets 403 and no state
			// changes.
			if (!req.isUserInRole(ADMIN_ROLE))
			{
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			doRestart(req, resp);
			return;
		}

		String setDataSourceParam = req.getParameter("connection");
		if (setDataSourceParam != null && setDataSourceParam.equals("true"))
		{
			if (!req.isUserInRole(ADMIN_ROLE))
			{
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			doSetDataSource(req, resp);
			return;
		}
		
		doNetworkAnalysis(req, resp);

	}

	
	/**
	 * Reads the stream line by line and rejoins the lines with '\n', including after the last one;
	 * returns null if reading fails.
	 */
	private String streamToString(InputStream is)
	{
		try 
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
		    StringBuffer sb = new StringBuffer();
		    String line;
		    	line = br.readLine();
		    while (line != null)
		    {
		        sb.append(line).append('\n');
		        line = br.readLine();
		    }
		    return sb.toString();
		}
		catch (Exception e)
		{
			logger.error(e);
			return null;
		}
	}

	private void doNetworkAnalysis(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException 
	{
		req.getInputStream();
		String xmlDataString = req.getParameter("xml_request");
		logger.info(xmlDataString);
		
		// getBytes uses the platform default charset to turn the parameter back into bytes for the
		// parser.
		Element root = streamToElement(new ByteArrayInputStream(xmlDataString.getBytes()));
		
		DbConnection dataConnection = null;
		try
		{	
			// One connection is borrowed per request; the finally block releases it whether the
			// analysis succeeds or throws.
			dataConnection = dataSource.getConnection();
						
			XMLNetworkManager xmlNetworkManager = XMLNetworkManager.getXMLNetworkManager();
			Element	resultElement = xmlNetworkManager.performAnalysis(dataConnection.getUnwrappedConnection(), root);
			
			String xmlResultString = xmlToString(resultElement);
			PrintWriter writer = resp.getWriter();
			writer.append(xmlResultString);
		}
		catch (Exception e)
		{
			logger.error(e);
			// Errors are logged and rethrown as ServletException, so the container builds the
			// error response.
			throw new ServletException(e);
		}
		finally
		{
			closeConnection(dataConnection);
		}
	}

	
	/**
	 * Runs shutdown then startup on the request thread, so the response waits for the reload. The
	 * outcome goes in the "status" header; on failure an ndm:Error element is also written to the
	 * body.
	 */
	private void doRestart(HttpServletRequest req, HttpServletResponse resp) 
	throws ServletException, IOException 
	{
		resp.setContentType("text/xml");
		PrintWriter out = resp.getWriter();
		try
		{
			shutdown();
			startup();
			
			resp.setHeader("status", "successful");
		}
		catch (Exception e) 
		{
			logger.error("Restarting NetworkServlet failed!");
			logger.error(e);
			resp.setHeader("status", "failed");
			addErrorMessage("Restarting NetworkServlet failed - " + e.getMessage(), out);
		}
	}

	
	/**
	 * Builds a new connection from the databaseUrl, databaseUser and databasePassword parameters
	 * and reports the result the same way doRestart does.
	 */
	private void doSetDataSource(HttpServletRequest req, HttpServletResponse resp) 
	throws ServletException, IOException 
	{
		resp.setContentType("text/xml");
		PrintWriter out = resp.getWriter();
		try
		{
			String databaseUrl = req.getParameter("databaseUrl");
			String user = req.getParameter("databaseUser");
			String password = req.getParameter("databasePassword");
			
			setDataSource(databaseUrl, user, password);
			resp.setHeader("status", "successful");
		}
		catch (Exception e) 
		{
			logger.error("Set connection in NetworkServlet failed!");
			logger.error(e);
			resp.setHeader("status", "failed");
			addErrorMessage("Set connection in NetworkServlet failed - " + e.getMessage(), out);
		}
	}
	
	
	private void closeDataSource()
	{
		try
		{
			dataSource.close();
		}
		catch (Exception e) 
		{
			logger.error("Error closing connection in NDM NetworkServlet!");
			logger.error(e);
		}
	}
	
	
	/**
	 * Static and null-tolerant, so the finally block in doNetworkAnalysis can call it even when
	 * getConnection failed; close errors are only logged.
	 */
	private static void closeConnection(DbConnection dbConnection)
	{
		try
		{
			if (dbConnection != null)
				dbConnection.close();
		}
		catch (Exception e) 
		{
			logger.error("Error closing connection in NDM NetworkServlet!");
			logger.error(e);
		}
	}

	
	private void setDataSource(String databaseUrl, String user, String password)
	throws SQLException
	{
		// The old source is closed before it is replaced; if closing fails, the error is logged
		// and the replacement still happens.
		if (dataSource != null)
			closeDataSource();
		OracleDataSource ds = new OracleDataSource();
		ds.setURL(databaseUrl);
		ds.setUser(user);
		ds.setPassword(password);
		dataSource = new DbDataSource(ds);
	}

	/**
	 * Appends the message inside an ndm:Error element to the response body.
	 */
	private void addErrorMessage(String errorString, PrintWriter writer) 
	{
		writer.append("<ndm:Error>"+errorString+"</ndm:Error>");
	}

	
	/**
	 * Parses the whole stream through XMLUtility and returns the document's root element.
	 */
	private static Element streamToElement(InputStream is)
	throws IOException 
	{
		Document doc = XMLUtility.streamToDocument(is);
		return doc.getDocumentElement();
	}

	/** converts a XML node into a String
	 * @param node 
	 * @return String
	 */ 
	public static String xmlToString(Node node)
	{
		// newTransformer with no stylesheet gives an identity copy, so the node is serialized
		// unchanged. The byte buffer is decoded with the platform default charset; on failure the
		// stack trace is printed and null is returned.
		TransformerFactory transfac = TransformerFactory.newInstance();
		Transformer trans;
		
		try 
		{
			trans = transfac.newTransformer();
			DOMSource source = new DOMSource(node);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult res = new StreamResult(baos);
			trans.transform(source, res);
			return baos.toString();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Inner Runnable, so the thread started in init can call the enclosing servlet's startup.
	 */
	private class NetworkServletStarter implements Runnable
	{
		
		public void run()
		{
			startup();
		}
		
	}
		
}
