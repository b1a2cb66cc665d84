/*
 * Declares the user-data hooks of the XML network layer: one reads user data from a Reader into a
 * Network, and overloads write it for network metadata, networks, nodes, links and paths to a
 * Writer.
 */
package oracle.spatial.network.xml;

import java.io.Reader;
import java.io.Writer;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

interface XMLUserDataIO 
{
	public void readUserData(Reader reader, Network network);

	public void getUserNameSpaces();
	
	public void writeUserData(Writer writer, NetworkMetadata met);
	
	public void writeUserData(Writer writer, Network net);
	
	public void writeUserData(Writer writer, Node node);

	public void writeUserData(Writer writer, Link link);
	
	public void writeUserData(Writer writer, Path path);
}
