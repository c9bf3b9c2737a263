// Replacement for the stand-in server's initial data: reads the seed XML file into a DataAccess (JDK XML parser only).
package com.mc.obmodel;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Element attributes are copied to the fields of the same name (m_ + attribute name); "id" gives
 * the object id, and an attribute naming a model object (a device's "deviceType") holds its id.
 * Nesting gives the owner: key masks belong to their device type, keys to their device,
 * environments and widgets to their customer.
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
				for(Element w:children(e,"widget"))
					add(new Widget(),customer,w);
			}
		} catch(Exception e) {
			throw new IllegalStateException("Unable to read the seed data "+resource,e);
		}
	}

	// IMPLEMENTATION DETAILS
	private <T extends DataObject> T add(T object,DataCollection parent,Element e) throws ReflectiveOperationException
	{
		String id=e.getAttribute("id");
		m_dataAccess.register(object,parent,id.matches("\\d+") ? Integer.parseInt(id) : 0);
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
		return object;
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
