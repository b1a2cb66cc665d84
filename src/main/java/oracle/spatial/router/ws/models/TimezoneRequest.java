/*
 * JAXB binding for a time-zone request: unmarshalling fills the required requestId attribute and
 * the location elements, and the two getters return them; unlike the speed requests it has no
 * unit.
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
 * &lt;timezoneRequest requestId&gt; &lt;location .../&gt;* &lt;/timezoneRequest&gt;
 */
@XmlRootElement(name = "timezoneRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class TimezoneRequest {
    @XmlAttribute(required = true)
    protected String requestId;
    /**
     * Initialised empty, so zero location elements give an empty list rather than null.
     */
    @XmlElement(name = "location")
    protected List<LocationType> location = new ArrayList<LocationType>();

    public String getRequestId() { return requestId; }
    public List<LocationType> getLocation() { return location; }
}
