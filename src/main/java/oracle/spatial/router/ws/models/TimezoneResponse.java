/*
 * JAXB binding for the time-zone reply: the caller sets requestId and appends nested EdgeResponse
 * entries to the live list from getEdgeResponse, which marshalling writes as edgeResponse
 * elements; there is no unit attribute here.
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
 * &lt;timezoneResponse requestId&gt; &lt;edgeResponse locationId [edgeId] [timezoneId]
 * [rawOffset] [dstOffset] [timezoneName] [error]/&gt;* &lt;/timezoneResponse&gt;; offsets in seconds.
 */
@XmlRootElement(name = "timezoneResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class TimezoneResponse {
    @XmlAttribute
    protected String requestId;
    @XmlElement(name = "edgeResponse")
    protected List<EdgeResponse> edgeResponse = new ArrayList<EdgeResponse>();

    public void setRequestId(String requestId) { this.requestId = requestId; }
    public List<EdgeResponse> getEdgeResponse() { return edgeResponse; }

    /**
     * Every field is boxed and starts null, and JAXB omits null attributes, so each entry writes
     * only what its setters received, such as locationId plus error.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EdgeResponse {
        @XmlAttribute
        protected String locationId;
        @XmlAttribute
        protected Long edgeId;
        @XmlAttribute
        protected String timezoneId;
        /**
         * Offsets are whole seconds, as the class comment states; Integer keeps them optional even
         * though the setters take int.
         */
        @XmlAttribute
        protected Integer rawOffset;
        @XmlAttribute
        protected Integer dstOffset;
        @XmlAttribute
        protected String timezoneName;
        @XmlAttribute
        protected String error;

        public void setLocationId(String locationId) { this.locationId = locationId; }
        public void setEdgeId(long edgeId) { this.edgeId = edgeId; }
        public void setTimezoneId(String timezoneId) { this.timezoneId = timezoneId; }
        /**
         * Boxing means an offset of 0 is still written as rawOffset="0" instead of being left out.
         */
        public void setRawOffset(int rawOffset) { this.rawOffset = rawOffset; }
        public void setDstOffset(int dstOffset) { this.dstOffset = dstOffset; }
        public void setTimezoneName(String timezoneName) { this.timezoneName = timezoneName; }
        public void setError(String error) { this.error = error; }
    }
}
