/*
 * JAXB binding for the traffic-speed reply: the caller sets requestId and unit, then adds
 * EdgeResponse entries to the list from getEdgeResponse, and marshalling writes each as an
 * edgeResponse element that can hold a speed limit, a request time, a traffic speed or an error.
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
 * &lt;trafficSpeedResponse requestId unit&gt; &lt;edgeResponse locationId [edgeId]
 * [speedLimit] [requestTime] [trafficSpeed] [error]/&gt;* &lt;/trafficSpeedResponse&gt;
 */
@XmlRootElement(name = "trafficSpeedResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class TrafficSpeedResponse {
    @XmlAttribute
    protected String requestId;
    @XmlAttribute
    protected String unit;
    @XmlElement(name = "edgeResponse")
    protected List<EdgeResponse> edgeResponse = new ArrayList<EdgeResponse>();

    public void setRequestId(String requestId) { this.requestId = requestId; }
    public void setUnit(String unit) { this.unit = unit; }
    public List<EdgeResponse> getEdgeResponse() { return edgeResponse; }

    /**
     * Boxed fields start null and null attributes are not written, so only values passed to a
     * setter appear in the output.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EdgeResponse {
        @XmlAttribute
        protected String locationId;
        @XmlAttribute
        protected Long edgeId;
        @XmlAttribute
        protected Double speedLimit;
        /**
         * A plain String, written exactly as the caller formats it; nothing here parses or checks
         * it.
         */
        @XmlAttribute
        protected String requestTime;
        @XmlAttribute
        protected Double trafficSpeed;
        @XmlAttribute
        protected String error;

        public void setLocationId(String locationId) { this.locationId = locationId; }
        public void setEdgeId(long edgeId) { this.edgeId = edgeId; }
        public void setSpeedLimit(double speedLimit) { this.speedLimit = speedLimit; }
        public void setRequestTime(String requestTime) { this.requestTime = requestTime; }
        /**
         * Boxes its argument like setSpeedLimit, so a traffic speed of 0 still produces the
         * attribute rather than dropping it.
         */
        public void setTrafficSpeed(double trafficSpeed) { this.trafficSpeed = trafficSpeed; }
        public void setError(String error) { this.error = error; }
    }
}
