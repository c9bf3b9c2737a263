// Replacement for the stand-in server's initial data: reads the seed XML file into a DataAccess (JDK XML parser only).
package com.mc.obmodel;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Element attributes are copied to the fields of the same name (m_ + attribute name); "id" gives
 * the object id, and an attribute naming a model object (a device's "deviceType") holds its id.
 * Nesting gives the owner: key masks belong to their device type, keys to their device,
 * environments, widgets and graphs to their customer, nodes to their graph, and media, animations,
 * frames and links to their node. A widget's configuration is the element inside it. A graph is
 * the server's: its data is not loaded in the client until the client loads the graph.
 */
class SeedLoader
{
	// DATA MEMBERS
	private final DataAccess m_dataAccess;
	private final PhonescoutData m_root;

	// CTOR's
	SeedLoader(DataAccess dataAccess,PhonescoutData root)
	{
		m_dataAccess=dataAccess;
		m_root=root;
	}

	// IMPLEMENTATION
	void load(String resource)
	{
		try(InputStream in=DataAccess.class.getResourceAsStream(resource)) {
			if(in==null)
				throw new IllegalStateException("Seed data not found on the classpath: "+resource);
			Element top=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			for(Element e:children(top,"deviceType")) {
				DeviceType type=add(new DeviceType(),m_root,e);
				for(Element k:children(e,"keyMask")) {
					KeyDeviceTypeMap map=add(new KeyDeviceTypeMap(),m_root,k);
					map.m_deviceType=type;
				}
			}
			for(Element e:children(top,"device")) {
				Device device=add(new Device(),m_root,e);
				for(Element k:children(e,"key")) {
					KeyDeviceMap map=add(new KeyDeviceMap(),m_root,k);
					map.m_device=device;
				}
			}
			for(Element e:children(top,"widgetType"))
				m_dataAccess.m_widgetTypes.put(e.getAttribute("id"),new WidgetType(e.getAttribute("id"),e.getAttribute("implementation")));
			for(Element e:children(top,"customer")) {
				Customer customer=add(new Customer(),m_root,e);
				if(m_dataAccess.m_customer==null)
					m_dataAccess.m_customer=customer;
				for(Element env:children(e,"environment"))
					add(new CustomerEnvironment(),customer,env);
				for(Element w:children(e,"widget")) {
					Widget widget=add(new Widget(),customer,w);
					for(Element c:children(w,"DataNode"))
						widget.setXml(toXml(c));
				}
				for(Element g:children(e,"graph"))
					loadGraph(customer,g);
			}
		} catch(Exception e) {
			throw new IllegalStateException("Unable to read the seed data "+resource,e);
		}
	}

	// IMPLEMENTATION DETAILS
	/** The graph with its customer graph (linked as GraphHelper.createNewGraph links them), its nodes and their links. */
	private void loadGraph(Customer customer,Element e) throws ReflectiveOperationException
	{
		CustomerGraph customerGraph=m_dataAccess.register(new CustomerGraph(),customer);
		customerGraph.setCustomerID(customer.getID());
		Graph graph=add(new Graph(),customerGraph,e);
		customerGraph.setGraph(graph);
		java.util.List<Element> nodeElements=children(e,"node");
		GraphNode[] nodes=new GraphNode[nodeElements.size()];
		for(int i=0;i<nodes.length;i++) {
			nodes[i]=add(new GraphNode(),graph,nodeElements.get(i));
			nodes[i].setGraph(graph);
			for(Element m:children(nodeElements.get(i),"media")) {
				GraphMedia media=add(new GraphMedia(),nodes[i],m);
				media.setGraphNode(nodes[i]);
				for(Element a:children(m,"animation")) {
					GraphMediaAnimation animation=add(new GraphMediaAnimation(),nodes[i],a);
					animation.setGraphMedia(media);
					for(Element f:children(a,"frame"))
						add(new GraphMediaFrame(),nodes[i],f).setGraphMediaAnimation(animation);
				}
			}
		}
		// links and the graph's root name nodes, so they are read once every node is there
		for(int i=0;i<nodes.length;i++)
			for(Element l:children(nodeElements.get(i),"link"))
				add(new GraphLink(),nodes[i],l).setSourceGraphNode(nodes[i]);
		setFields(graph,e);
		// the client holds none of the server's graphs at start
		customerGraph.forceCollectionRemoval();
	}

	private <T extends DataObject> T add(T object,DataCollection parent,Element e) throws ReflectiveOperationException
	{
		String id=e.getAttribute("id");
		m_dataAccess.register(object,parent,id.matches("\\d+") ? Integer.parseInt(id) : 0);
		setFields(object,e);
		return object;
	}

	private void setFields(DataObject object,Element e) throws ReflectiveOperationException
	{
		NamedNodeMap attributes=e.getAttributes();
		for(int i=0;i<attributes.getLength();i++) {
			Node attribute=attributes.item(i);
			Field field=findField(object.getClass(),"m_"+attribute.getNodeName());
			if(field==null)
				continue;
			field.setAccessible(true);
			String value=attribute.getNodeValue();
			Class<?> type=field.getType();
			if(type==int.class)
				field.setInt(object,Integer.parseInt(value));
			else if(type==boolean.class)
				field.setBoolean(object,Boolean.parseBoolean(value));
			else if(type==String.class)
				field.set(object,value);
			else if(DataObject.class.isAssignableFrom(type))
				field.set(object,m_dataAccess.findObject(type.asSubclass(DataObject.class),Integer.parseInt(value)));
		}
	}

	private static String toXml(Element e) throws Exception
	{
		Transformer transformer=TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
		StringWriter xml=new StringWriter();
		transformer.transform(new DOMSource(e),new StreamResult(xml));
		return xml.toString();
	}

	private static Field findField(Class<?> cls,String name)
	{
		for(Class<?> k=cls;k!=null;k=k.getSuperclass())
			for(Field f:k.getDeclaredFields())
				if(f.getName().equals(name))
					return f;
		return null;
	}

	private static java.util.List<Element> children(Element parent,String tag)
	{
		java.util.List<Element> result=new java.util.ArrayList<>();
		NodeList nodes=parent.getChildNodes();
		for(int i=0;i<nodes.getLength();i++)
			if(nodes.item(i) instanceof Element && ((Element)nodes.item(i)).getTagName().equals(tag))
				result.add((Element)nodes.item(i));
		return result;
	}
}
