/*
 * JAXB binding for a traffic-speed request, shaped like the speed-limit one: a required requestId,
 * an optional unit and repeated location elements, read back through the getters.
 */
package oracle.spatial.router.ws.models;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * &lt;trafficSpeedRequest requestId [unit]&gt; &lt;location .../&gt;* &lt;/trafficSpeedRequest&gt;
 */
@XmlRootElement(name = "trafficSpeedRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class TrafficSpeedRequest {
    @XmlAttribute(required = true)
    protected String requestId;
    /**
     * Null when the attribute is absent; nothing here supplies a default.
     */
    @XmlAttribute
    protected String unit;
    /**
     * Begins empty, so zero location elements give an empty list; getLocation returns this same
     * list.
     */
    @XmlElement(name = "location")
    protected List<LocationType> location = new ArrayList<LocationType>();

    public String getRequestId() { return requestId; }
    public String getUnit() { return unit; }
    public List<LocationType> getLocation() { return location; }
}
