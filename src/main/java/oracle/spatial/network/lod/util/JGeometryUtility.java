package oracle.spatial.network.lod.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;

/**
 * The utility class provides methods to manipulate JGeometry objects. The only
 * supported type is line string geometry.
 * 
 */
public class JGeometryUtility {
    /**
     * The logger used by this class.
     */
    private static final Logger logger = Logger.getLogger(JGeometryUtility.class.getName());

    /**
     * Outcomes of getConnectFlag. LINE and REV_LINE name the direction each geometry must take so
     * that geom1 ends where geom2 starts. NOT_CONNECTED means no ends match within tolerance.
     */
    private static final int CONN_FLAG_LINE_LINE = 1;
    private static final int CONN_FLAG_LINE_REV_LINE = 2;
    private static final int CONN_FLAG_REV_LINE_LINE = 3;
    private static final int CONN_FLAG_REV_LINE_REV_LINE = 4;
    private static final int CONN_FLAG_LINE_NOT_CONNECTED = 5;
    private static final int CONN_FLAG_SAME_POINT = 6;
    private static final int CONN_FLAG_DIFF_POINT = 7;
    private static final int CONN_FLAG_POINT_LINE = 8;
    private static final int CONN_FLAG_POINT_REV_LINE = 9;
    private static final int CONN_FLAG_POINT_LINE_NOT_CONNECTED = 10;
    private static final int CONN_FLAG_LINE_POINT = 11;
    private static final int CONN_FLAG_REV_LINE_POINT = 12;
    private static final int CONN_FLAG_LINE_POINT_NOT_CONNECTED = 13;

    private JGeometryUtility() {
    }

    /**
     * Splits the input line string at the input position and returns an array
     * of two geometries without duplicate points around the position.
     * 
     * @param lineString
     *            the line string geometry to be split
     * @param percent
     *            a percent between 0 and 1
     * @return an array of two clipped geometries
     * @throws LODNetworkException 
     */
    public static JGeometry[] splitGeometry(JGeometry lineString, double percent) 
    throws LODNetworkException {
        JGeometry geoms[] = new JGeometry[2];
        
        // Both halves share the point at percent: it ends the first half and starts the second.
        geoms[0] = clipGeometry(lineString, 0, percent);
        geoms[1] = clipGeometry(lineString, percent, 1.0);
        
        return geoms;
    }
    
    /**
     * Returns a clipped/partial geometry from the input line string geometry.
     * Note that startPercent MUST be less than endPercent. 
     * 
     * @param lineString geometry to be clipped
     * @param startPercent start percent
     * @param endPercent end percent
     * @return internally clipped geometry
     * @throws LODNetworkException 
     */
    public static JGeometry clipGeometry(JGeometry lineString, double startPercent, double endPercent) 
    throws LODNetworkException {
        if (lineString == null) {
            return null;
        }
        
        if (!isLineStringGeometry(lineString)) {
            String msg = "Input geometry is not line string.";
            logger.error(msg, "JGeometryUtility", "clipGeometry");
            logger.debug("geom=" + lineString.toStringFull(), "JGeometryUtility", "clipGeometry");
            throw new LODNetworkException(msg);
        }
        
        // Out-of-range percents are clamped to the ends of the line.
        if (startPercent < 0.0) {
            startPercent = 0.0;
        }
        
        if (endPercent > 1.0) {
            endPercent = 1.0;
        }
        
        int dim = lineString.getDimensions();
        double ords[] = lineString.getOrdinatesArray();
        double lengths[] = getLineStringGeomLengths(lineString);
        
        PointIndex start = getPointIndexOnLineString(ords, dim, lengths, startPercent);
        PointIndex end = getPointIndexOnLineString(ords, dim, lengths, endPercent);
        
        // The index-based clip rejects a start placed after the end, including startPercent above
        // endPercent.
        return clipGeometry(lineString, start.index, start.percentage, end.index, end.percentage);
    }
    
    /**
     * Returns a clipped/partial geometry from the input line string geometry.
     * The returned geometry does not have duplicate points near the boundary 
     * of the specified portion. 
     * 
     * @param lineString geometry to be clipped
     * @param start_index index of start point
     * @param start_pctg percentage between start point and the next point
     * @param end_index index of end point
     * @param end_pctg percentage between end point and the next point
     * @return internally clipped geometry
     * @throws LODNetworkException 
     */
    public static JGeometry clipGeometry(JGeometry lineString, int start_index, double start_pctg, int end_index, double end_pctg) 
    throws LODNetworkException {
        if (lineString == null) {
            return null;
        }
        
        if (!isLineStringGeometry(lineString)) {
            String msg = "Input geometry is not line string.";
            logger.error(msg, "JGeometryUtility", "clipGeometry");
            logger.debug("geom=" + lineString.toStringFull(), "JGeometryUtility", "clipGeometry");
            throw new LODNetworkException(msg);
        }
        
        // Positions are ordered first by index, then by percentage within the segment. Equal
        // positions pass and give a two-point line whose points coincide.
        if ((start_index == end_index && start_pctg > end_pctg) || start_index > end_index) {
        	String desc = "Start point must be located before end point. [" 
        		+ start_index + ", " + start_pctg + " - " + end_index + ", " + end_pctg + "]";
        	logger.error(desc, "JGeometryUtility", "clipGeometry");
        	throw new LODNetworkException("Start position cannot be after end position.");
        }
        
        // An end that lands exactly on a vertex arrives as percentage 0 at that vertex. Moving it
        // back to the previous segment at percentage 1 gives the same point with one slot fewer.
        // The vertex is then not written twice, once copied and once interpolated, and no vertex
        // past the last is read when the end is the final vertex.
        if (end_pctg == 0 && end_index > start_index) { // an end on a vertex: the vertex closes the geometry
            end_index--;
            end_pctg = 1;
        }
        
        int srid = lineString.getSRID();
        int dim = lineString.getDimensions();
        double ords[] = lineString.getOrdinatesArray();
        
        // The result holds an interpolated start, vertices start_index + 1 to end_index, and an
        // interpolated end. Example: start_index 1 and end_index 3 give 4 points.
        int count = end_index - start_index + 2;
        double new_ords[] = new double[count * dim];
        
        // Vertex i goes to slot i - start_index; slots 0 and count - 1 are filled with
        // interpolated points below.
        for (int i = start_index + 1; i <= end_index; i++) {
            for (int j = 0; j < dim; j++) {
                new_ords[(i - start_index)*dim + j] = ords[i*dim + j];
            }
        }
        
        // Reads vertex start_index + 1, so start_index must be below the last vertex.
        double x = ords[start_index*dim + 0];
        double y = ords[start_index*dim + 1];
        double next_x = ords[(start_index + 1)*dim + 0];
        double next_y = ords[(start_index + 1)*dim + 1];
        new_ords[0] = x + (next_x - x)*start_pctg;
        new_ords[1] = y + (next_y - y)*start_pctg;
        
        x = ords[end_index*dim + 0];
        y = ords[end_index*dim + 1];
        next_x = ords[(end_index + 1)*dim + 0];
        next_y = ords[(end_index + 1)*dim + 1];
        new_ords[(count - 1)*dim + 0] = x + (next_x - x)*end_pctg;
        new_ords[(count - 1)*dim + 1] = y + (next_y - y)*end_pctg;
        // Ordinates past x and y are interpolated with the same percentages. For dim 2 the loop
        // does not run.
        for (int j = 2; j < dim; j++) { // Z or measure ordinates of the new end points
            new_ords[j] = ords[start_index*dim + j] + (ords[(start_index + 1)*dim + j] - ords[start_index*dim + j])*start_pctg;
            new_ords[(count - 1)*dim + j] = ords[end_index*dim + j] + (ords[(end_index + 1)*dim + j] - ords[end_index*dim + j])*end_pctg;
        }
        
        return JGeometry.createLinearLineString(new_ords, dim, srid);
    }

    /**
     * Returns the concatenation of the two input geometries as a line string
     * geometry with no duplicate points around the connected boundary. In case
     * either of the input geometries is null, the other one is returned. If
     * both geometries are null, null is returned.
     * 
     * If the last points of both geometries are connected then the second
     * geometry will be reversed before concatenation. If the first geometry
     * would need to be reversed, or the geometries are not connected, an
     * error will be thrown. Point geometries are joined to the other geometry.
     * 
     * The end points are compared using the tolerance.
     * 
     * @param geom1 the first geometry
     * @param geom2 the second geometry
     * @param tolerance the spatial tolerance
     * 
     * @return JGeometry the concatenated geometry
     * @throws LODNetworkException in case of geometry processing error
     */
    public static JGeometry concatenateGeometry(JGeometry geom1, JGeometry geom2, double tolerance) 
    throws LODNetworkException {
        // If at least one geometry is null return the other one
        if (geom1 == null) {
            return geom2;
        } else if (geom2 == null) {
            return geom1;
        }
        
        if (!isLineStringGeometry(geom1) && !geom1.isPoint()) {
            String msg = "geom1 is not line string or point geometry.";
            logger.error(msg, "JGeometryUtility", "concatenateGeometry");
            
            if (geom1 != null) {
                logger.debug("geom1=" + geom1.toStringFull(), "JGeometryUtility", "concatenateGeometry");
            } else {
                logger.debug("geom1=null", "JGeometryUtility", "concatenateGeometry");
            }
            
            throw new LODNetworkException(msg);
        }
        
        if (!isLineStringGeometry(geom2) && !geom2.isPoint()) {
            String msg = "geom2 is not line string or point geometry.";
            logger.error(msg, "JGeometryUtility", "concatenateGeometry");
            
            if (geom2 != null) {
                logger.debug("geom2=" + geom2.toStringFull(), "JGeometryUtility", "concatenateGeometry");
            } else {
                logger.debug("geom2=null", "JGeometryUtility", "concatenateGeometry");
            }
            
            throw new LODNetworkException(msg);
        }
        
        int conn_flag = getConnectFlag(geom1, geom2, tolerance);
        boolean secondGeomRev = false;
        
        // Perform all the needed validation
        switch (conn_flag) {
        case CONN_FLAG_LINE_LINE:
            break;
            
        // geom2 ends where geom1 ends, so geom2 is reversed below before it is appended.
        case CONN_FLAG_LINE_REV_LINE:
            secondGeomRev = true;
            break;
            
        // geom1's direction is kept as it is; for two lines only geom2 is ever reversed.
        case CONN_FLAG_REV_LINE_LINE:
            String msg = "geom1 needs to be reversed.";
            logger.error(msg, "JGeometryUtility", "concatenateGeometry");
            
            if (geom1 != null) {
                logger.debug("geom1=" + geom1.toStringFull(), "JGeometryUtility", "concatenateGeometry");
            } else {
                logger.debug("geom1=null", "JGeometryUtility", "concatenateGeometry");
            }
            
            if (geom2 != null) {
                logger.debug("geom2=" + geom2.toStringFull(), "JGeometryUtility", "concatenateGeometry");
            } else {
                logger.debug("geom2=null", "JGeometryUtility", "concatenateGeometry");
            }
            
            throw new LODNetworkException(msg);
            
        case CONN_FLAG_REV_LINE_REV_LINE:
            msg = "Both geom1 and geom2 need to be reversed.";
            logger.error(msg, "JGeometryUtility", "concatenateGeometry");
            
            if (geom1 != null) {
                logger.debug("geom1=" + geom1.toStringFull(), "JGeometryUtility", "concatenateGeometry");
            } else {
                logger.debug("geom1=null", "JGeometryUtility", "concatenateGeometry");
            }
            
            if (geom2 != null) {
                logger.debug("geom2=" + geom2.toStringFull(), "JGeometryUtility", "concatenateGeometry");
            } else {
                logger.debug("geom2=null", "JGeometryUtility", "concatenateGeometry");
            }
            
            throw new LODNetworkException(msg);            
            
        case CONN_FLAG_LINE_NOT_CONNECTED:
            msg = "geom1 and geom2 are not connected.";
            logger.error(msg, "JGeometryUtility", "concatenateGeometry");
            
            if (geom1 != null) {
                logger.debug("geom1=" + geom1.toStringFull(), "JGeometryUtility", "concatenateGeometry");
            } else {
                logger.debug("geom1=null", "JGeometryUtility", "concatenateGeometry");
            }
            
            if (geom2 != null) {
                logger.debug("geom2=" + geom2.toStringFull(), "JGeometryUtility", "concatenateGeometry");
            } else {
                logger.debug("geom2=null", "JGeometryUtility", "concatenateGeometry");
            }
            
            throw new LODNetworkException(msg);
            
        // Two points within tolerance collapse to geom1.
        case CONN_FLAG_SAME_POINT:
            return geom1;
            
        // Two distinct points become a two-point line in argument order.
        case CONN_FLAG_DIFF_POINT:
            return connectPoints(new JGeometry[] { geom1, geom2 });
            
        // The point coincides with the line's start, so the line already contains it.
        case CONN_FLAG_POINT_LINE:
            return geom2;
            
        // The point is prepended as a new first vertex.
        case CONN_FLAG_POINT_LINE_NOT_CONNECTED:
            return connectPointLine(geom1, geom2);
            
        case CONN_FLAG_LINE_POINT:
            return geom1;
            
        case CONN_FLAG_LINE_POINT_NOT_CONNECTED:
            // geom1 is the line and geom2 the point appended after it
            return connectPointLine(geom2, geom1, false);
            
        // The point matches the line's last point. The reversed line starts at the point and is
        // returned without adding it.
        case CONN_FLAG_POINT_REV_LINE:
            return reverseStringDirection(geom2);
            
        // The point matches geom1's first point, so the reversed line ends at it.
        case CONN_FLAG_REV_LINE_POINT:
            return reverseStringDirection(geom1);
        }
        
        // Only CONN_FLAG_LINE_LINE and CONN_FLAG_LINE_REV_LINE get here; every other flag has
        // returned or thrown above.
        double ords1[] = geom1.getOrdinatesArray();
        double ords2[] = geom2.getOrdinatesArray();
        
        int dim = geom1.getDimensions();
        // The point shared by both lines is kept once. Example: 3 points plus 4 points give 6
        // points. Dimension and SRID come from geom1 only.
        double ords[] = new double[(geom1.getNumPoints() + geom2.getNumPoints() - 1) * dim];
        
        if (!secondGeomRev) {
            System.arraycopy(ords1, 0, ords, 0, ords1.length);
            // Skips geom2's first point, which lies within tolerance of geom1's last point;
            // geom1's copy is the one kept.
            System.arraycopy(ords2, dim, ords, ords1.length, ords2.length - dim);
        } else {
            double revOrds2[] = new double[ords2.length];
            
            int count = ords2.length / dim;
            for (int i = 0; i < count; i++) {
                int index = count - i - 1;
                
                for (int j = 0; j < dim; j++) {
                    revOrds2[index * dim + j] = ords2[i * dim + j]; 
                }
            }
            
            System.arraycopy(ords1, 0, ords, 0, ords1.length);
            // After reversal, the first point is geom2's original last point, the one matching
            // geom1's end, so it is skipped the same way.
            System.arraycopy(revOrds2, dim, ords, ords1.length, revOrds2.length - dim);
        }
        
        return JGeometry.createLinearLineString(ords, dim, geom1.getSRID());
    }
    
    /**
     * Classifies how the ends of geom1 and geom2 meet within tolerance, and the result drives the
     * switch in concatenateGeometry. The dimension used for every comparison is geom1's.
     */
    private static int getConnectFlag(JGeometry geom1, JGeometry geom2, double tolerance) {
        int dim = geom1.getDimensions();
        
        boolean geom1IsPoint = geom1.isPoint();
        boolean geom2IsPoint = geom2.isPoint();
        
        double pt1[] = geom1.getFirstPoint();
        double pt2[] = geom1.getLastPoint();
        double pt3[] = geom2.getFirstPoint();
        double pt4[] = geom2.getLastPoint();
        
        if (geom1IsPoint) {
            if (geom2IsPoint) {
                if (isSamePoint(pt1, pt3, dim, tolerance)) {
                    return CONN_FLAG_SAME_POINT;
                } else {
                    return CONN_FLAG_DIFF_POINT;
                }
            } else {
                // geom1 is point and geom2 is line
                if (isSamePoint(pt1, pt3, dim, tolerance)) {
                    return CONN_FLAG_POINT_LINE;
                } else if (isSamePoint(pt1, pt4, dim, tolerance)) {
                    return CONN_FLAG_POINT_REV_LINE;
                } else {
                    return CONN_FLAG_POINT_LINE_NOT_CONNECTED;
                }
            }
        } else {
            if (geom2IsPoint) {
                // geom1 is line and geom2 is point
                if (isSamePoint(pt2, pt3, dim, tolerance)) {
                    return CONN_FLAG_LINE_POINT;
                } else if (isSamePoint(pt1, pt3, dim, tolerance)) {
                    return CONN_FLAG_REV_LINE_POINT;
                } else {
                    return CONN_FLAG_LINE_POINT_NOT_CONNECTED;
                }
            } else {
                // Both geometries are lines
                if (isSamePoint(geom1.getLastPoint(), geom2.getFirstPoint(), dim, tolerance)) {
                    return CONN_FLAG_LINE_LINE;
                } else if (isSamePoint(geom1.getLastPoint(), geom2.getLastPoint(), dim, tolerance)) {
                    return CONN_FLAG_LINE_REV_LINE;                                
                } else if (isSamePoint(geom1.getFirstPoint(), geom2.getFirstPoint(), dim, tolerance)) {
                    return CONN_FLAG_REV_LINE_LINE;
                } else if (isSamePoint(geom1.getFirstPoint(), geom2.getLastPoint(), dim, tolerance)) {
                    return CONN_FLAG_REV_LINE_REV_LINE;
                } else {
                    return CONN_FLAG_LINE_NOT_CONNECTED;
                }
            }
        }
    }

    /**
     * Returns the line string point that is located at the input percent along 
     * the specified input line string geometry. The first point in the line string
     * is considered to be located at 0 percent.
     * 
     * @param line the line string
     * @param percent the percent value for which the location is to be returned.
     *        It should be between 0 and 1 otherwise valid values are set to 0 or 1. 
     * @return the ordinates array of the point location
     * 
     * @throws LODNetworkException
     */
    public static double[] getPointOnLineString(JGeometry line, double percent) 
    throws LODNetworkException {
    	return getPointOrdinates(line, getPointIndexOnLineString(line, percent));
    }

    /**
     * This method returns a structure that descirbes the input percent along the 
     * given line string geometry. The returned structure guideps into the ordinats
     * array of the line geometry. The returned index of the structure specifies the
     * index of the outer point from which the location of the specified percent 
     * can be extracted, while the returned 'percentage' specifies the distance 
     * between the outer point index and the nect point along with thge specified 
     * percent along the geometry.
     * 
     * @param line - the line string
     * @param percent - the percentage from 0 to 1.
     * @return a PointIndex stricture that holds index and percrentage for the 
     * input percent. If the input line is null then a null is returned.
     * @throws LODNetworkException - invalid line geometry is passed
     */
    private static PointIndex getPointIndexOnLineString(JGeometry line, double percent) 
    		throws LODNetworkException {
    	
        if (line == null) {
            return null;
        }
        
        if (!isLineStringGeometry(line)) {
            String msg = "Input geometry is not line string.";
            logger.error(msg, "JGeometryUtility", "clipGeometry");
            logger.debug("geom=" + line.toStringFull(), "JGeometryUtility", "clipGeometry");
            throw new LODNetworkException(msg);
        }
        
        // Percents outside 0 to 1 are clamped, so any value yields a point on the line.
        if (percent < 0.0) {
            percent = 0.0;
        }
        
        if (percent > 1.0) {
            percent = 1.0;
        }
        
        int dim = line.getDimensions();
        double ords[] = line.getOrdinatesArray();
        double lengths[] = getLineStringGeomLengths(line);
        
        return getPointIndexOnLineString(ords, dim, lengths, percent);
    }
    
    /**
     * This method returns an array of double values that correspond to the 
     * array of ordinates that reperesent the individual point. It returns
     * a subarray of length equals to the number of point dimensions.
     * 
     * @param line - the line string geometry.
     * @param index - the output of the getPointIndexOnLineString method.
     * @return - an array of length n ( dim = n ) and the n values that 
     * represent the lcoation of the specified point.
     */
    private static double[] getPointOrdinates(JGeometry line, PointIndex index) {
    	// Reads points index and index + 1, so index must be at most n - 2. All ordinates are
    	// interpolated, not only x and y.
    	int dim = line.getDimensions();
    	double ords[] = line.getOrdinatesArray();
        int ind = index.index;
        double percent = index.percentage;
        double partOrdinats1[] = new double[dim];
        double partOrdinates2[] = new double[dim];
        
        int startOfIndex = ind * dim;
        for(int i = 0; i < dim; i++) {
        	partOrdinats1[i] = ords[startOfIndex + i];
        }
        
        int startOfnextIndex = startOfIndex + dim;
        for(int i = 0; i < dim; i++) {
        	partOrdinates2[i] = ords[startOfnextIndex + i];
        }        
        
        double[] point = new double[dim];
        for (int i = 0; i < dim; i++) {
            point[i] = partOrdinats1[i] + (partOrdinates2[i] - partOrdinats1[i]) * percent;
        }
        
        return point;
    }

    /**
     * This mehtod returns an array that correspond to the length of the 
     * individual lines of the given line geometry. The length on the i-th 
     * index in the resulting array ( the arry will have the same number
     * of elements as the number of points that the geoemtry has ) denote
     * the length of the i-th segment of the line geoemtry. By construction
     * the 0-th index will be equal to 0, since we do not have any lenth of 
     * the first point as it is not connected to any segment.
     * 
     * @param line - a line geometry
     * @return an oarray of length equal to the numbers of elements as 
     * the number of the geometry points and a value of 0 in 
     * the first element of the array. The values of the index i represent
     * the length of the i-th segment of the line geoemtry. 
     */
    private static double[] getLineStringGeomLengths(JGeometry line) {
        // Slot i holds the length from point i - 1 to point i, and slot 0 is 0. Example: (0,0),
        // (3,0), (3,4) give [0, 3, 4]. The two point buffers are reused for each segment.
        int dim = line.getDimensions();
        double[] ordinats = line.getOrdinatesArray();
        int numPoints = line.getNumPoints();
        double[] lineStringLengths = new double[numPoints];
        lineStringLengths[0] = 0;
        double[] point1 = new double[dim];
        double[] point2 = new double[dim];
        for (int i = 0; i < numPoints - 1; i++) {
            for(int j = 0; j < dim; j++) {
            	point1[j] = ordinats[i*dim + j];
            	point2[j] = ordinats[(i+1)*dim + j];
            }
            lineStringLengths[i + 1] = euclideanDistance(point1, point2);
        }
        return lineStringLengths;
    }
    
    /**
     * 
     * @param ords - the point orinates
     * @param dim - the point inmension
     * @param lineStringLengths - the line geoemtry segments array
     * @param percent - a percent pqssed in as a parameter in the outer methods
     * 
     * @return a PointIndex that contains guidance in the ordinates array of 
     * the method input geometry. The method returns index and percentage values
     * that represent the index of the point from theordinats array of the 
     * specified geometry and the percentage that we use to calculate the new
     * location.
     *  
     */
    private static PointIndex getPointIndexOnLineString(
    		double ords[], int dim, double[] lineStringLengths, double percent) 
        		throws LODNetworkException {
    	
        int lengthsCnt = lineStringLengths.length;
        int pointIndex = 0;
        double percentage = 0;
        
        // Percent 0 maps directly to the first vertex, also when the total length is 0.
        if (percent == 0) {
        	pointIndex = 0;
        	percentage = 0.0;
        	return new PointIndex(pointIndex, percentage);
        }
        
        // Percent 1 is returned as the far end of the last segment (index n - 2, percentage 1)
        // rather than as vertex n - 1 at 0. Callers read the vertex after index, and this keeps
        // that read inside the ordinates array.
        if(percent == 1.0) {
        	pointIndex = lineStringLengths.length - 2;
        	percentage = 1.0;
        	return new PointIndex(pointIndex, percentage);
        }
        
        double total = sum(lineStringLengths);
        double length = percent * total;
        int i = 0;
        // Slot 0 of the lengths is 0, so the first pass subtracts nothing. The loop stops at the
        // first segment longer than the remaining length, and that segment starts at vertex i - 1.
        // Example: lengths [0, 3, 4] and percent 0.5 give length 3.5; the loop stops at i = 2 with
        // 0.5 left, which gives index 1 and percentage 0.5 / 4 = 0.125.
        while (i < lengthsCnt) {
            if (length < lineStringLengths[i]) {
                break;
            } else {
                length -= lineStringLengths[i];
            }
            i++;
        }
        
        pointIndex = i - 1;
        percentage = 0.0;
        
        // A remainder of exactly 0 leaves percentage 0, meaning the position is vertex pointIndex
        // itself. For the same lengths, percent 3/7 gives index 1 at 0. The index-based
        // clipGeometry handles this case for the end point.
        if (length > 0) {
        	
            double partOrdinats1[] = new double[dim];
            double partOrdinates2[] = new double[dim];
            
            for(int j = 0; j < dim; j++) {
            	partOrdinats1[j] = ords[pointIndex*dim + j];
            	partOrdinates2[j] = ords[(pointIndex + 1)*dim + j];
            }
            
            // Fraction of segment pointIndex covered by the remainder. The segment length is
            // recomputed and equals lineStringLengths[i].
            percentage = length / euclideanDistance(partOrdinats1, partOrdinates2);
        }
        
        return new PointIndex(pointIndex, percentage);
    }
    
    private static double sum(double[] input) {
        double sum = 0;
        for (int k = 0; k < input.length; k++) {
            sum += input[k];
        }
        return sum;
    }
    
    /**
     * Every ordinate counts. For dim 3 or 4, the third and fourth ordinates add to the segment
     * length, and percentages are measured along that length.
     */
    private static double euclideanDistance(double[] point1, double[] point2) {
        double sum = 0;
        for (int i = 0; i < point1.length; i++) {
            sum += (point2[i] - point1[i])*(point2[i] - point1[i]);
        }
        return Math.sqrt(sum);
    }

    /**
     * Only linear line strings count, meaning GTYPE_CURVE without circular arcs. null gives false.
     */
    public static boolean isLineStringGeometry(JGeometry geom) {
        if (geom != null && geom.getType() == JGeometry.GTYPE_CURVE) {
            if (geom.hasCircularArcs()) {
                return false;
            }
            
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * This method reverses the specified input line string geometry.
     * @param geom - the geometry.
     * @return reversed geometry.
     */
    public static JGeometry reverseStringDirection(JGeometry geom) {
        double ords[] = geom.getOrdinatesArray();
        double[] revOrds = new double[ords.length];
        int dim = geom.getDimensions();
        int count = ords.length / dim;
        
        // Point i of the result is point count - 1 - i of the input, and each point's ordinates
        // keep their order.
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < dim; j++) {
            	int index = ords.length - (i + 1) * dim;
                revOrds[i * dim + j] = ords[ index + j];
            }
        }
        
        return JGeometry.createLinearLineString(revOrds, dim, geom.getSRID());
    }

    /**
     * Determines whether two geometry points are the same by 
     * using a concatenation tolerance.
     * 
     * @param pt1
     * @param pt2
     * @param dimension
     * @param tolerance
     * @return
     */
    public static boolean isSamePoint(double[] pt1, double[] pt2, int dimension, double tolerance) {
        // Each ordinate is compared on its own rather than by distance. Points offset by the
        // tolerance on both x and y still match, although they are tolerance * sqrt(2) apart. Only
        // the first dimension ordinates of each array are read.
        double dist = 0;
        
        for (int i = 0; i < dimension; i++) {
            dist = Math.abs(pt1[i] - pt2[i]);
            
            if (dist > tolerance) {
                return false;
            }
        }
        
        return true;
    }

    public static JGeometry connectPoints(JGeometry[] points) {
        // An empty array gives null and a single point is returned as it is. Otherwise, dimension
        // and SRID come from the first point.
        if (points.length < 1) {
            return null;
        }
        
        if (points.length == 1) {
            return points[0];
        }
        
        int dimension = points[0].getDimensions();
        int srid = points[0].getSRID();
        double[] ords = new double[dimension * points.length];
        
        for (int p = 0; p < points.length; p++) {
            double pt[] = points[p].getPoint();
            
            for (int d = 0; d < dimension; d++) {
                ords[p * dimension + d] = pt[d];
            }
        }
        
        return JGeometry.createLinearLineString(ords, dimension, srid);
    }

    public static JGeometry connectPointLine(JGeometry pointGeom, JGeometry lineGeom) {
        return connectPointLine(pointGeom, lineGeom, true);
    }

    /**
     * Takes the same arguments as connectPointLine, but the point is appended after the line.
     */
    public static JGeometry connectLinePoint(JGeometry pointGeom, JGeometry lineGeom) {
        return connectPointLine(pointGeom, lineGeom, false);
    }
    
    public static JGeometry connectPointLine(JGeometry pointGeom, JGeometry lineGeom, boolean pointBefore) {
        if (pointGeom == null) {
            return lineGeom;
        } else if (lineGeom == null) {
            return pointGeom;
        }
        
        int dimension = pointGeom.getDimensions();
        int srid = pointGeom.getSRID();
        double pt[] = pointGeom.getPoint();
        double lnOrds[] = lineGeom.getOrdinatesArray();
        
        // The point adds one vertex with no tolerance check against the line's ends. Dimension and
        // SRID come from the point.
        double[] ords = new double[dimension + lnOrds.length];
        
        if (pointBefore) {
            System.arraycopy(pt, 0, ords, 0, dimension);
            System.arraycopy(lnOrds, 0, ords, dimension, lnOrds.length);
        } else {
            System.arraycopy(lnOrds, 0, ords, 0, lnOrds.length);
            System.arraycopy(pt, 0, ords, lnOrds.length, dimension);
        }
        
        return JGeometry.createLinearLineString(ords, dimension, srid);
    }
    
    /**
     * Returns a JGeometry object that represents the path geometry from the 
     * input path links and the link geometries. Note that input link ids and 
     * the input link geometries array must be in the same order. In case there 
     * is only single link than the plain geometry of that link is returned.
     * 
     * @param pathLinkIds
     * @param linkGeomsMap
     * @return geometry of the path
     * @throws LODNetworkException 
     */
    public static JGeometry computePathGeometryFromLinks(long[] pathLinkIds, Map<Long, JGeometry> linkGeomsMap, 
            JGeometry startPtGeometry, double tolerance) 
    throws LODNetworkException {
        JGeometry geometry = null;
        
        if ((pathLinkIds == null) || (pathLinkIds.length == 0)) {
            geometry = startPtGeometry;
        } else {
            // startPtGeometry must be non-null once there are link ids. Its point fixes the
            // orientation of the first link.
            double[] lastLinkStartPt = startPtGeometry.getPoint();
            int dim = startPtGeometry.getDimensions();
            JGeometry lineGeom = null;

            for (int i = 0; i < pathLinkIds.length; i++) {
                lineGeom = linkGeomsMap.get(pathLinkIds[i]);
                
                // Ids without a geometry in the map are skipped. The next link is then oriented
                // against the end of what has been joined so far.
                if (lineGeom != null) {
                    boolean isFlipped = isLineStringGeometryFlipped(lineGeom, lastLinkStartPt, dim, tolerance);
                    
                    // A link stored ending at the current point is reversed, and the reversed
                    // geometry replaces the entry in linkGeomsMap, so the caller's map changes.
                    if (isFlipped) {
                        lineGeom = reverseStringDirection(lineGeom);
                        
                        linkGeomsMap.put(pathLinkIds[i], lineGeom);
                    }
                    
                    // On the first joined link, geometry is null and the link itself is returned.
                    geometry = concatenateGeometry(geometry, lineGeom, tolerance);
                    // The next link must start or end at this point, otherwise
                    // isLineStringGeometryFlipped throws.
                    lastLinkStartPt = geometry.getLastPoint();
                }
            }
        }
        
        return geometry;
    }
    
    /**
     * Returns a JGeometry object that represents path geometry computed from the 
     * geometries of all nodes in the path.
     * 
     * @param pathNodeIds
     * @param nodeGeomsMap
     * @return
     */
    public static JGeometry computePathGeometryFromNodes(long[] pathNodeIds, Map<Long,JGeometry> nodeGeomsMap) {
        JGeometry geometry = null;
        
        // One node yields its own point geometry, not a line, and an empty id array yields null.
        if (pathNodeIds.length == 1) {
            geometry = nodeGeomsMap.get(pathNodeIds[0]);
        } else if (pathNodeIds.length > 1) {
            JGeometry firstNode = nodeGeomsMap.get(pathNodeIds[0]);
            
            // Dimension and SRID come from the first node. Every id must have a geometry in the
            // map.
            int dimension = firstNode.getDimensions();
            int srid = firstNode.getSRID();
            double[] ords = new double[pathNodeIds.length * dimension];
            
            for (int i = 0; i < pathNodeIds.length; i++) {
                JGeometry node = nodeGeomsMap.get(pathNodeIds[i]);
                double pt[] = node.getPoint();
                
                for (int d = 0; d < dimension; d++) {
                    ords[i * dimension + d] = pt[d];
                }
            }
             
            geometry = JGeometry.createLinearLineString(ords, dimension, srid);
        }
        
        return geometry;
    }
    
    /**
     * This method tries to find out whether input geometry has been reversed.
     * 
     * If the line geometry is flipped then a true is returned, otherwise a 
     * false is returned. If the flipping of the line cannot be determined then 
     * a LODNetworkException is thrown.
     *
     * @param lineGeom
     * @param ptGeom
     * @param dimension
     * @param tolerance
     */
    public static boolean isLineStringGeometryFlipped(JGeometry lineGeom, double[] ptGeom, int dimension, double tolerance) 
    throws LODNetworkException {
        if ((ptGeom == null) || (lineGeom == null)) {
            return false;
        }
        
        double[] firstPt = lineGeom.getFirstPoint();
        double[] lastPt = lineGeom.getLastPoint();
        // A negative tolerance is used by its absolute value. Without this, isSamePoint would
        // never match.
        tolerance = Math.abs(tolerance);
        
        // The start is tested first, so a line whose ends both match counts as not flipped.
        if (isSamePoint(ptGeom, firstPt, dimension, tolerance)) {
            return false;
        } else if (isSamePoint(ptGeom, lastPt, dimension, tolerance)) {
            return true;
        } else {
            String msg = "The line string does not start or end at the specified start node geometry";
            
            logger.error(msg);
            logger.debug("line geometry - " + lineGeom.toStringFull() + ", start point - " + toString(ptGeom));
            
            throw new LODNetworkException("The line string does not start or end at the specified start point geometry");
        }
    }
    
    /**
     * Returns the convex hull of the input point, line or polygon geometries.
     * Nodes must lie within the tolerance of the border of the hull.
     * 
     * @param geom the input geoemtry
     * @param tol 
     * @param onBoundary denotes wheter the resulting hull will be only in the 
     * boundary of not 
     * @param ds the database data source that provides connections
     * @throws LODNetworkException 
     */
    public static JGeometry convexHull(
            JGeometry geom, 
            double tol, 
            boolean onBoundary, 
            DbDataSource ds) 
    throws LODNetworkException {
        DbConnection dbc = null;
        
        try {
            dbc = ds.getConnection();
            
            return concaveHullDb(geom, tol, onBoundary, true, dbc.getUnwrappedConnection());
        } catch (DataSourceException e) {
            throw new LODNetworkException(e);
        } finally {
            // The connection is closed here only when the data source does not cache connections.
            if (!ds.isConnectionCached() && (dbc != null)) {
                try {
                    dbc.close();
                } catch (Exception e) { }
            }
        }
    }
    
    /**
     * Returns the concave hull of the input nodes layer using the specified tolerance
     * for samplings and borders fitling. The nodes layer must be provided as an array 
     * of ordas of all nodes and the x and y ordinates for the center of gravity. These 
     * data is needed for the high precision sampling algorithm.
     * 
     * The tolerance patameters specifies the width of buffer dring which the algorithm 
     * will try to fit the border of the resulting concave hull. 
     * 
     * @param nodes
     * @param grativty
     * @param dim
     * @param srid
     * @param tolerance
     * @param ds
     * @return
     * @throws LODNetworkException
     */
    public static JGeometry concaveHull(
    		double[][] nodes, 
    		double[] grativty,
    		int dim,
    		int srid,
            double tolerance,
            DbDataSource ds)
    throws LODNetworkException {
    	
        return concaveHull(nodes, grativty, dim, srid, false, tolerance, ds);
    }
    
    /**
     * Returns the concave hull of the input nodes layer using the specified tolerance
     * for samplings and borders fitling. 
     * 
     * This method differs from the other ConcaveHull method in that it contains input 
     * parameter called onBoundary that specifies whether the concave hull shall be 
     * only on the boundary or not.
     * 
     * @param nodes
     * @param grativty
     * @param dim
     * @param srid
     * @param onBoundary
     * @param tolerance
     * @param ds
     * @return
     * @throws LODNetworkException
     */
    public static JGeometry concaveHull(
    		double[][] nodes, 
    		double[] grativty, 
    		int dim,
    		int srid,
            boolean onBoundary,
            double tolerance,
            DbDataSource ds)
    throws LODNetworkException {
        int maxSamplingPts = 100000;
        
        // In this overload, onBoundary only sets the sampling cap. Node sets smaller than the cap
        // are sent without sampling.
        if (onBoundary) {
        	maxSamplingPts = 20000;		// for boundaries use all points if less than 20000
        } else {
        	maxSamplingPts = 100000;
        }
        
        return concaveHull(nodes, grativty, dim, srid, tolerance, ds, maxSamplingPts);
    }
    
    /**
     * This method computes a concave hull of the input nodes grouping and returns 
     * it.
     * 
     * @param nodes the full data
     * @param gravity the gravity array (two dimensional) - represents the <x,y> 
     * values of the gravity of all data of nodes
     * @param dim the coordinate system dimension of the layer
     * @param srid
     * @param tolerance
     * @param ds
     * @return the concave hull of the sampled nodes
     * @throws LODNetworkException
     */
    private static JGeometry concaveHull(
    		double[][] nodes, 
    		double[] gravity, 
    		int dim,
    		int srid,
            double tolerance,
            DbDataSource ds, 
            int maxSamplingPts)
    throws LODNetworkException {
        
    	double[][] pointsCoords = null;
        DbConnection dbc = null;
        
        try {
        	// Fewer than three nodes cannot bound an area, so they are rejected before any
        	// database work.
        	if(nodes.length < 3) {
        		throw new LODNetworkException("Invalid number of nodes.");
        	}
        	
            pointsCoords = BoundaryPoint.sampleCoveredNodes(nodes, gravity, maxSamplingPts);
            
            JGeometry sampledPts = JGeometry.createMultiPoint(pointsCoords, dim, srid);
            dbc = ds.getConnection();
            
            return concaveHullDb(sampledPts, tolerance, false, false, dbc.getUnwrappedConnection());
        } catch (DataSourceException e) {
            throw new LODNetworkException(e);
        } finally {
            if (!ds.isConnectionCached() && (dbc != null)) {
                try {
                    dbc.close();
                } catch (Exception e) { }
            }
        }
    }
    
    /**
     * Returns the concave hull of the input point, line or polygon geometries.
     * Nodes must lie within the tolerance of the border of the hull.
     * 
     * @param geom the input geometry
     * @param tol tolerance
     * @param onBoundary whether hull shall be computed only on the boundary 
     * of the input geometry
     * @param ds the database data source that provides connections to the database
     * @throws LODNetworkException 
     */
    public static JGeometry concaveHull(
            JGeometry geom, 
            double tol, 
            boolean onBoundary,
            DbDataSource ds) 
    throws LODNetworkException {
        DbConnection dbc = null;
        
        try {
            dbc = ds.getConnection();
            
            return concaveHullDb(geom, tol, onBoundary, false, dbc.getUnwrappedConnection());
        } catch (DataSourceException e) {
            throw new LODNetworkException(e);
        } finally {
            if (!ds.isConnectionCached() && (dbc != null)) {
                try {
                    dbc.close();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * This method uses the DB ste and tries to compute the conxave hull of the input 
     * geometry. The hull is build from all nodes and depending on the onBoundary parameter.
     * 
     * @param geom - an instance of JGeometry that represents concrete geometry.
     * @param tolerance - the builder of the hull requires to have specified cluster 
     * tolerance which corresponds to the precesio of the data presented to the input 
     * geometry.
     * @param onBoundary - indicates whether the concave hull shall be build only on 
     * boundary not
     * @param isConvex - whether the method shal lcompute only convex hull instead of concave
     * @param conn - a database connection which will be used to issue the request for 
     * concave (or convex) hull for the specified geometry.
     * @return an instance of JGeometry that contains the resulting polygon
     * @throws LODNetworkException
     */
    public static JGeometry concaveHullDb(
            JGeometry geom, 
            double tolerance, 
            boolean onBoundary,
            boolean isConvex,
            Connection conn) 
    throws LODNetworkException {
    	
        double[] ords = geom.getOrdinatesArray();
        
        // A geometry without an ordinates array yields null instead of a hull.
        if(ords == null) {
        	// the geometry has no points, hence no concave hull can be constructed
        	return null;
        }
        
        logger.debug("Ordinates length is " + ords.length); 
        
        // Inputs of 512 * 1024 = 524288 ordinates or more are rejected before any statement is
        // prepared.
        if(ords.length >= 512*1024) {
        	String msg = "Too many points in the input geometry. Ordinates array length "+ 
        				 ords.length + " >=" + " maximum allowed array length " + 512*1024 + ".";
            throw new LODNetworkException(msg, 1);
        }
        
        CallableStatement cs = null;
        
        try {
            String sql;
            
            // The convex call ignores onBoundary; the boundary variant applies only to concave
            // hulls.
            if (isConvex) {
                sql = "{? = call sdo_geom.sdo_convexhull(?, ?)}";
            } else {
                if (onBoundary) {
                    sql = "{? = call sdo_geom.sdo_concavehull_boundary(?, ?)}";
                } else {
                    sql = "{? = call sdo_geom.sdo_concavehull(?, ?)}";
                }
            }
            
            logger.debug(sql);
            
            if (logger.getLevel() == 0) {
                logger.finest(geom.toStringFull());
            }
            
            logger.debug("tolerance=" + tolerance + ", nodesOnBoundary=" + onBoundary + ", isConvex=" + isConvex);
            
            cs = conn.prepareCall(sql);
            // The result comes back as an MDSYS.SDO_GEOMETRY STRUCT and is converted back to a
            // JGeometry after execution.
            cs.registerOutParameter(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            cs.setObject(2, JGeometry.storeJS(geom, conn));
            cs.setDouble(3, tolerance);
            cs.execute();
            
            return JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(cs.getObject(1)));
        } catch (Exception e) {
            logger.error(e);
            
            throw new LODNetworkException(e);
        } finally {
            // Only the statement is closed here; the connection stays with the caller.
            if (cs != null) {
                try {
                    cs.close();
                } catch (Exception e) { }
            }
        }
    }
    
    /**
     * Returns the concave hull of the input point, line or polygon geometries.
     * Nodes must lie within the tolerance of the border of the hull.
     * 
     * @param geom input geometry
     * @param tolerance tolerance
     * @param isConvex whether the convex hull shall be computed instead of the concave one
     * @param conn database connection
     * @throws LODNetworkException 
     */
    public static JGeometry concaveHullJava(
            JGeometry geom, 
            double tolerance, 
            boolean isConvex,
            Connection conn) 
    throws LODNetworkException {
    	
        double[] ords = geom.getOrdinatesArray();
        if(ords == null) {
        	// the geometry has no points, hence no concave hull can be constructed
        	return null;
        }
        logger.debug("Ordinates length is " + ords.length); 
       
        try {
            JGeometry hullGeom;
            if (isConvex) {
            	hullGeom = geom.concaveHullDig(0);
            } else {
            	hullGeom = geom.concaveHullDig(3);
            }
            
            return hullGeom;
        } catch (Exception e) {
            logger.error(e);
            
            throw new LODNetworkException(e);
        }
    }
    
	private static String toString(double[] ptGeom) {
        StringBuffer buff = new StringBuffer();
        buff.append("[");
        
        // An empty array prints as []; {1.0, 2.0} prints as [1.0,2.0].
        if (ptGeom.length > 0) {
            buff.append(ptGeom[0]);
        }
        
        for (int i = 1; i < ptGeom.length; i++) {
            buff.append(",").append(ptGeom[i]);
        }
        
        buff.append("]");
        
        return buff.toString();
    }
    
    /**
     * The class represent just a point from a geometry.
     * The only thing that we need is to store the 
     * somethimes the distance and the other time 
     * the angle of the point.
     *
     */
    private static class BoundaryPoint {
    	private double[] pt;
    	private double angle;
    	private double distance;
    	
    	private double[] getPt() {
			return pt;
		}

		private void setPt(double[] pt) {
			this.pt = pt;
		}

		private double getAngle() {
			return angle;
		}

		private void setAngle(double angle) {
			this.angle = angle;
		}
		
		/**
		 * 
		 * @return A stringified implementation of the point.
		 */
		@Override
		public String toString() {
			return "BoundaryPoint [pt=" + Arrays.toString(pt) + 
					", angle=" + angle + 
					", distance=" + distance + "]";
		}

		private double getDistance() {
			return distance;
		}

		private void setDistance(double distance) {
			this.distance = distance;
		}
		
		/**
		 * Truncates angle * groupsCount. With 3 groups, an angle of 10.5 degrees falls in sector
		 * 31, and sectors run from 0 to 1079.
		 */
		private int getAngleAsGroups(int groupsCount) {
			return (int) (groupsCount*angle);
		}
		
		private int getAngleAsOneGroup() {
			return getAngleAsGroups(1);
		}
		
		private int getAngleAsTwoGroups() {
			return getAngleAsGroups(2);
		}
		
		private int getAngleAsThreeGroups() {
			return getAngleAsGroups(3);
		}
		
		private int getAngleAsFiveGroups() {
			return getAngleAsGroups(5);
		}
		
		private int getAngleAsTenGroups() {
			return getAngleAsGroups(10);
		}

		private BoundaryPoint(double[] pt) throws LODNetworkException {
    		// Only two-ordinate points are accepted, so the nodes and the gravity center must be
    		// x,y pairs.
    		if(pt == null || pt.length != 2) {
    			throw new LODNetworkException("BoundaryPoint constructon faild. Invalid input.");
    		}
    		
			this.pt = pt;
    		angle = 0.0;
    		distance = 0.0;
    	}
    	
    	private double getOrd(int ordNum) {
    		return pt[ordNum];
    	}
    	
    	
    	/**
    	 * The method will compute the real angle of the point from the
    	 * given pole. The pole is usually the gravitity center of the 
    	 * whole geometry (in this case of teh node layer).
    	 * The BA follows [gravitity, j] vector, where j is the point of which 
    	 * the angle we compute.
    	 * @param gravitity
    	 */
    	private void compute(BoundaryPoint gravitity) {
    		angle = Math.atan2(
    				this.getOrd(1) - gravitity.getOrd(1),
    				this.getOrd(0) - gravitity.getOrd(0));
    		
    		// atan2 gives (-π, π]. Negative angles are shifted to give [0, 2π), then converted to
    		// degrees in [0, 360).
    		angle = angle >= 0 ? angle : 2*Math.PI + angle; 
    		
    		// convert the angle from radians to degrees
    		angle *= 180;
    		angle /= Math.PI;
    		
    		// Plain x,y distance from the gravity center, used to order points inside a sector.
    		distance = Math.sqrt(
    				Math.pow(this.getOrd(0) - gravitity.getOrd(0), 2) + 
    				Math.pow(this.getOrd(1) - gravitity.getOrd(1), 2));
    	}
    	
    	/**
    	 * Ascending order, so a sorted sector starts with the point nearest the gravity center.
    	 */
    	static Comparator<BoundaryPoint> distanceComparator = (p1, p2) -> {
    		double p1Dist = p1.getDistance();
    		double p2Dist = p2.getDistance();
    		
    		if(p1Dist > p2Dist) return 1;
    		if(p1Dist < p2Dist) return -1;
    		return 0;
    	};

    	static Comparator<BoundaryPoint> angleComparator = (p1, p2) -> {
    		double p1Angle = p1.getAngle();
    		double p2Angle = p2.getAngle();
    		
    		if(p1Angle > p2Angle) return 1;
    		if(p1Angle < p2Angle) return -1;
    		return 0;
    	};
    	
    	/**
    	 * This is a wrapper method for the highAccuracySamplingCoverNodes method.
    	 * 
    	 * @param set - the original points set as a [x,y] points.
    	 * @param gravity - the [x,y] of the gravitity center of the nodes.
    	 * @param size - the size of the cluster that will be built. 
    	 * @return the set of samples that will be used to generate concave/convex 
    	 * hull.
    	 */
    	
    	private static double[][] sampleCoveredNodes(
    			double[][] set,
    			double[] gravity,
    			int size) throws LODNetworkException {
    		// the size is kept between 1000 and 100000
    		if(size < 1000)	size = 1000;
    		if(size > 100000) size = 100000;

    		// sets smaller than the size are returned as they are
    		if(set == null || set.length < size) return set;

    		double[][] sample = null;
    		
    		try {
    			// size / 1000 is the number of points taken per sector: 20000 gives 20, and 100000
    			// gives 100.
    			sample = highAccuracySamplingCoverNodes(set, gravity, size/1000);
    		} catch (Exception e) {
    			throw new LODNetworkException(e);
			}
    		return sample;
    	}
    	
    	/**
    	 * This methods builds a set of points that will be used to estimate the concave hull 
    	 * of single fragmentation (intersection fragmentation)
    	 * Ensure the sample will cover the nodes, in order the result to be the same as 
    	 * the one that we will get from the DB.
    	 * 
    	 * @param set the original points set as a [x,y] points.
    	 * @param gravity the [x,y] of the gravity center of the nodes.
    	 * @param method the number of points picked per angle sector:
    	 * the higher the method, the more points will be used
    	 * @return the set of samples that will be used to generate concave/convex 
    	 * hull.
    	 */
    	private static double[][] highAccuracySamplingCoverNodes(
    			double[][] set, 
    			double[] gravity,
    			int method) throws LODNetworkException {
    		
    		// will be used for storing the input points
    		List<BoundaryPoint> nodes = new ArrayList<>();
    		BoundaryPoint gr = new BoundaryPoint(gravity);
    		
    		// create points
    		for(int i=0; i<set.length; i++) {
    			nodes.add(new BoundaryPoint(set[i]));
    		}
    		
    		// compute the angle of each point
    		nodes.forEach((p) -> { p.compute(gr); });
    		
    		// we group on the basis of angles into sectors of a third of a degree
    		Map<Integer, List<BoundaryPoint>> angleSectors = nodes.stream().collect(
    				Collectors.groupingBy(BoundaryPoint::getAngleAsThreeGroups));
    		
    		// note set
    		// this is convenet set. The set will eliminate all duplicate points
    		// per angle sector.
    		Set<BoundaryPoint> sample = new HashSet<>();
    		
    		// iterating over the map set
    		for(Iterator<Map.Entry<Integer, List<BoundaryPoint>>> it = angleSectors.entrySet().iterator(); it.hasNext();) {
    			Map.Entry<Integer, List<BoundaryPoint>> e = it.next();
    			List<BoundaryPoint> arrOfPoints = e.getValue();
    			
    			List<BoundaryPoint> sorted = new ArrayList<BoundaryPoint>();
    			arrOfPoints.stream().sorted(distanceComparator).forEach((p) -> { sorted.add(p); });
    			
    			int numberOfApointsInAngleSector = arrOfPoints.size();
    			// Example: 250 points in a sector and method 20 give step 12, picking indexes 249,
    			// 237 and so on down from the farthest. Index 0 is left to the next loop.
    			int step = numberOfApointsInAngleSector / method;
    			if(step == 0) step = 1;
    			
    			// we pick up every step's point
    			for(int i=numberOfApointsInAngleSector-1; i>0; i-=step) {
    				sample.add(sorted.get(i));
    			}
    			
    			// The gaps halve toward the far end. With 10 points, indexes 0, 5, 8 and 9 are
    			// picked, so the nearest point and the farthest ones are kept.
    			for(int i=0; i<numberOfApointsInAngleSector; i+=Math.max(1, (numberOfApointsInAngleSector - i + 1)/2)) {
    				sample.add(sorted.get(i));
    			}
    		}
    		
    		// BoundaryPoint does not override equals or hashCode. The set therefore drops only the
    		// same object picked by both loops, and distinct points with equal coordinates are all
    		// kept. HashSet order is unspecified, so the rows come out in arbitrary order.
    		double[][] convenientSet = new double[sample.size()][];
    		
    		int i=0;
    		for(Iterator<BoundaryPoint> it = sample.iterator(); it.hasNext();) {
    			
    			BoundaryPoint p = it.next();
    			// Each row is a copy, so the result shares no arrays with the input set.
    			convenientSet[i++] = p.getPt().clone();
    			it.remove();
    		}
    		
    		return convenientSet;
    	}
    	
    	/**
    	 * This is more a naive implementation that is just here in case we need really to 
    	 * use small group of samples.
    	 * 
    	 * This methods builds a set of points that will be used to estimate the concave hull 
    	 * of single fragmentation (intersection fragmentation)
    	 * Ensure the sample will cover the nodes, in order the result to be the same as 
    	 * the one that we will get from the DB.
    	 * 
    	 * @param set the original points set as a [x,y] points. 
    	 * @param gravity the [x,y] of the gravity center of the nodes.
    	 * @return the set of samples that will be used to generate concave/convex 
    	 * hull.
    	 */
    	private static double[][] adaptiveSamplingCoveredNodes(
    			double[][] set,
    			double[] gravity) throws LODNetworkException {
    		
    		// will be used for storing the input points
    		List<BoundaryPoint> nodes = new ArrayList<>();
    		BoundaryPoint gr = new BoundaryPoint(gravity);
    		
    		// create points
    		for(int i=0; i<set.length; i++) {
    			nodes.add(new BoundaryPoint(set[i]));
    		}
    		
    		// compute the angle of each point
    		nodes.forEach((p) -> { p.compute(gr); });
    		
    		// we group on the basis of angles into sectors of a third of a degree
    		Map<Integer, List<BoundaryPoint>> angleSectors = nodes.stream().collect(
    				Collectors.groupingBy(BoundaryPoint::getAngleAsThreeGroups));
    		
    		// we will use this comparator to sort all points starting from 
    		// the closest one to the gravity center.
    		Comparator<BoundaryPoint> comp = (p1, p2) -> { 
    			return Double.compare(p1.getDistance(), p2.getDistance()); 
    		};
    		
    		List<BoundaryPoint> sample = new ArrayList<>();
    		
    		// iterating over the map set
    		for(Iterator<Map.Entry<Integer, List<BoundaryPoint>>> it = angleSectors.entrySet().iterator(); it.hasNext();) {
    			Map.Entry<Integer, List<BoundaryPoint>> e = it.next();
    			List<BoundaryPoint> arrOfPoints = e.getValue();
    			
    			List<BoundaryPoint> sorted = new ArrayList<BoundaryPoint>();
    			arrOfPoints.stream().sorted(comp).forEach((p) -> { sorted.add(p); });
    			
    			int numberOfApointsInAngleSector = sorted.size();
    			
    			// The gaps shrink by thirds toward the far end. With 10 points, indexes 0, 3, 5,
    			// 7, 8 and 9 are picked.
    			for(int i=0; i<numberOfApointsInAngleSector; i+=Math.max(1, (numberOfApointsInAngleSector - i + 1)/3)) {
    				sample.add(sorted.get(i));
    			}
    		}
    		
    		double[][] convenientSet = new double[sample.size()][];
    		
    		int i=0;
    		for(Iterator<BoundaryPoint> it = sample.iterator(); it.hasNext();) {
    			BoundaryPoint p = it.next();
    			convenientSet[i++] = p.getPt().clone();
    		}
    		
    		return convenientSet;
    	}
    }

    /**
     * This internal class is used to represent and hold two parameters 
     * index - the base point index of the geometry
     * percenatage - the percentage of the distance we want to traverse the 
     * geometry
     *  
     */
    private static class PointIndex {
        /**
         * index is the vertex that starts the segment. percentage is the fraction of that segment,
         * 0 at index and 1 at index + 1.
         */
        private int index;
        private double percentage;
        
        PointIndex(int index, double percentage) {
            this.index = index;
            this.percentage = percentage;
        }
    }
}
