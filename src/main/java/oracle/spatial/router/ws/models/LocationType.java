/*
 * Binds one location element of a web service request through JAXB field access, so the protected
 * fields, not the getters, map to the attributes. Coordinates stay strings here, and the two
 * optional time attributes are null when absent.
 */
package oracle.spatial.router.ws.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A location of a WSServlet request: &lt;location id longitude latitude [requestTime] [timeFormat]/&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LocationType {
    @XmlAttribute(required = true)
    protected String id;
    @XmlAttribute(required = true)
    protected String longitude;
    @XmlAttribute(required = true)
    protected String latitude;
    @XmlAttribute
    protected String requestTime;
    @XmlAttribute
    protected String timeFormat;

    public String getId() { return id; }
    public String getLongitude() { return longitude; }
    public String getLatitude() { return latitude; }
    public String getRequestTime() { return requestTime; }
    public String getTimeFormat() { return timeFormat; }
}
