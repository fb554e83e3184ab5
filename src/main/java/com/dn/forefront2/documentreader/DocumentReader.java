/*
 * Keeps a cursor over one XML document bound to a file path. open parses an existing file, or
 * falls back to create for a missing one, and the cursor methods move one current DocumentNode
 * down (childNode), sideways (nextNode) or onto newly added elements (insert), each returning this
 * so calls can be chained. The firstTime flag makes the first childNode call, and the first after
 * reset, land on the document's first child instead of descending. getChildNodes and getNodeByTag
 * do not move the cursor; they return separate DocumentNode wrappers that share the same Document
 * and path, and save writes the whole tree back to the path.
 */
package com.dn.forefront2.documentreader;

import java.io.File;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentReader implements Serializable{

    /**
     * Every wrapper this reader hands out refers to this same instance.
     */
    private Document doc;
    /**
     * Stays null until childNode or insert first sets it; most instance methods dereference it.
     */
    private DocumentNode currentNode;
    private String path = "";
    /**
     * Stays true until the first childNode call, and is set again by reset.
     */
    private boolean firstTime = true;

    public DocumentReader(){
        currentNode = null;
    }
    
    /**
     * A missing file gives a reader on a new empty Document, and nothing is written until save. An
     * existing file is parsed into the reader, and any failure while building the parser or
     * parsing returns null instead of throwing.
     */
    public static DocumentReader open(String path){
        DocumentReader reader = null;
        if(!new File(path).exists()){
            reader = create(path);
        }
        else{
            reader = new DocumentReader();
            reader.path = path;
            try{
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                // keep external entities and DTDs from being resolved
                try{
                    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }
                catch(ParserConfigurationException e){
                    // parser does not support these features
                }
                // Entity references are kept as EntityReference nodes rather than replaced by
                // their text.
                f.setExpandEntityReferences(false);
                DocumentBuilder b = f.newDocumentBuilder();
                Document doc = b.parse(new File(path));
                reader.setDocument(doc);
            }
            catch(Exception e){
                reader = null;
            }
        }
        return reader;
    }
    
    /**
     * The new Document has no root element; the first insert made while the cursor is null becomes
     * the root. Returns null if no DocumentBuilder can be created.
     */
    public static DocumentReader create(String path){
        DocumentReader reader = new DocumentReader();
        reader.path = path;
        try{
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            DocumentBuilder b = f.newDocumentBuilder();
            Document doc = b.newDocument();
            reader.setDocument(doc);
        }
        catch(Exception e){
            reader = null;
        }
        return reader;
    }
    
    public void setDocument(Document document){
        this.doc = document;
    }
    
    /**
     * On the first call, or after reset, it moves to the document's first child with no parent
     * recorded; on later calls it moves to the first element child of the current node and records
     * the current element as its parent.
     */
    public DocumentReader childNode(){
        DocumentNode node = new DocumentNode();
        node.setDocument(doc);
        node.setDocumentPath(path);
        if(!firstTime){
            NodeList childNodes = currentNode.get().getChildNodes();
            for(int i = 0; i < childNodes.getLength(); i++){
                Node childNode = childNodes.item(i);
                if(childNode.getNodeType() != Node.ELEMENT_NODE) continue;
                node.set(childNode);
                node.setParentNode(currentNode.get());
                // The new wrapper keeps index 0, which matches its place as the first element
                // child, so nextNode can continue from it.
                currentNode = node;
                return this;
            }
        }
        else{
            // getFirstChild takes the first child of any node type; when the file begins with its
            // root element, that is the root.
            Node elementNode = doc.getFirstChild();
            node.set(elementNode);
            firstTime = false;
        }
        currentNode = node;
        return this;
    }
    
    /**
     * Moves the cursor in place: it bumps the index, then rescans the parent's element children
     * for that position. The same DocumentNode object is reused, so a wrapper obtained earlier
     * from get() moves with it.
     */
    public DocumentReader nextNode(){
        currentNode.setCurrentNodeIndex(currentNode.getCurrentNodeIndex() + 1);
        NodeList childNodes = currentNode.getParentNode().getChildNodes();
        int nextNodeIndex = 0;
        for(int i = 0; i < childNodes.getLength(); i++){
            Node childNode = childNodes.item(i);
            if(childNode.getNodeType() != Node.ELEMENT_NODE) continue;
            
            if(nextNodeIndex == currentNode.getCurrentNodeIndex()){
                currentNode.set(childNode);
                return this;
            }
            nextNodeIndex++;
        }
        return this; 
    }

    /**
     * Hands back the live cursor object, not a copy; nextNode changes it, while childNode and
     * insert replace it with a new wrapper.
     */
    public DocumentNode get(){
        return currentNode;
    }
    
    /**
     * Returns the combined text of the current element and all its descendants.
     */
    public String text(){
        return currentNode.get().getTextContent();
    }
    
    /**
     * Works like DocumentNode.getChildNodes on the current element, with indexes 0 to n-1; the
     * cursor does not move.
     */
    public DocumentNode[] getChildNodes(){
        int length = getLength();
        DocumentNode[] childNodes = new DocumentNode[length];
        NodeList childNodeElements = currentNode.get().getChildNodes();
        int j = 0;
        for(int i = 0; i < childNodeElements.getLength(); i++){
            Node childNodeElement = childNodeElements.item(i);
            if(childNodeElement.getNodeType() != Node.ELEMENT_NODE) continue;

            DocumentNode node = new DocumentNode();
            node.setParentNode(currentNode.get());
            node.setDocument(doc);
            node.setDocumentPath(path);
            node.set(childNodeElement);
            node.setCurrentNodeIndex(j);
            childNodes[j] = node;
            j++;
        }
        return childNodes;
    }
    
    public String getName(){
        return currentNode.get().getNodeName();
    }
    
    /**
     * Returns null when the element has no such attribute.
     */
    public String getAttribute(String name){
        Node attribute = currentNode.get().getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }
    
    /**
     * Searches the whole document in document order, not just below the cursor. It returns the
     * first element with the tag whose attribute equals the value, or the first element with the
     * tag when the attribute filter is not given, and null when nothing matches. The cursor does
     * not move, and the result's index is left at 0.
     */
    public DocumentNode getNodeByTag(String tag, String attributeName, String attributeValue){
        DocumentNode node;
        NodeList nodes = doc.getElementsByTagName(tag);
        for(int i = 0; i < nodes.getLength(); i++){
            Node nodeElement = nodes.item(i);
            if(nodeElement.getNodeType() != Node.ELEMENT_NODE) continue;
            
            // The filter applies only when both arguments are non-null; getNodeByTag("item", "id",
            // null) returns the first item element.
            if(attributeName != null && attributeValue != null){
                Node attributeNode = nodeElement.getAttributes().getNamedItem(attributeName);
                if(attributeNode != null 
                       && attributeNode.getNodeValue().equals(attributeValue)){
                    node = new DocumentNode();
                    node.set(nodeElement);
                    node.setParentNode(nodeElement.getParentNode());
                    node.setDocument(doc);
                    node.setDocumentPath(path);
                    return node;
                }
            }
            else{
                node = new DocumentNode();
                node.set(nodeElement);
                node.setParentNode(nodeElement.getParentNode());
                node.setDocument(doc);
                node.setDocumentPath(path);
                return node;
            }
        }
        return null;
    } 
    
    /**
     * Appends the new element under the cursor, or to the document itself when the cursor is null,
     * then moves the cursor onto it. Consecutive inserts therefore nest: insert("a").insert("b")
     * gives <a><b/></a>. DOM throws DOMException when a second element is appended directly to a
     * Document.
     */
    public DocumentReader insert(String tagName, DocumentAttribute ... attributes){
        Element nodeElement = doc.createElement(tagName);
        for(DocumentAttribute attribute : attributes){
            Attr attributeNode = doc.createAttribute(attribute.getName());
            attributeNode.setNodeValue(attribute.getValue());
            nodeElement.setAttributeNode(attributeNode);
        }
        
        DocumentNode node = new DocumentNode();
        node.set(nodeElement);

        // The cursor is null only before childNode or insert has set it; in that case the new node
        // gets no parent.
        if(currentNode != null){
            currentNode.get().appendChild(nodeElement);
            node.setParentNode(currentNode.get());
        }
        else{
            doc.appendChild(nodeElement);
        }
        node.setDocument(doc);
        node.setDocumentPath(path);
        
        currentNode = node;
        return this;
    }
    
    /**
     * Works like the other insert but sets the text first, and moves the cursor onto the new
     * element, so it nests the same way.
     */
    public DocumentReader insert(String tagName, String text, DocumentAttribute ... attributes){
        Element nodeElement = doc.createElement(tagName);
        nodeElement.setTextContent(text);
        for(DocumentAttribute attribute : attributes){
            Attr attributeNode = doc.createAttribute(attribute.getName());
            attributeNode.setNodeValue(attribute.getValue());
            nodeElement.setAttributeNode(attributeNode);
        }
        
        DocumentNode node = new DocumentNode();
        node.set(nodeElement);
        
        if(currentNode != null){
            currentNode.get().appendChild(nodeElement);
            node.setParentNode(currentNode.get());
        }
        else{
            doc.appendChild(nodeElement);
        }
        
        node.setDocument(doc);
        node.setDocumentPath(path);
        
        currentNode = node;
        return this;
    }
    
    /**
     * setTextContent replaces all children of the current element with a single text node,
     * removing any child elements as well.
     */
    public DocumentReader setText(String text){
        currentNode.get().setTextContent(text);
        return this;
    }
    
    /**
     * Counts only the current element's element children, skipping text and comments.
     */
    public int getLength(){
        NodeList childNodes = currentNode.get().getChildNodes();
        int totalChilds = 0;
        for(int i = 0; i < childNodes.getLength(); i++){
            Node childNode = childNodes.item(i);
            if(childNode.getNodeType() != Node.ELEMENT_NODE) continue;
            totalChilds++;
        }
        return totalChilds;
    }
    
    /**
     * Removes the current element from its recorded parent; the cursor still refers to the
     * detached element afterwards.
     */
    public DocumentReader delete(){
        currentNode.getParentNode().removeChild(currentNode.get());
        return this;
    }
    
    /**
     * Returns false when the document could not be written.
     */
    public static boolean saveXMLDocument(Document doc, String path){
        try{
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(path));
            transformer.transform(source, result);
            return true;
        }
        catch(Exception exp){
            System.out.println("SaveXMLDocumentException: " + exp.getMessage());
            return false;
        }
    }
    
    /**
     * Returns null, as open does, when the document could not be written.
     */
    public DocumentReader save(){
        return saveXMLDocument(doc, path) ? this : null;
    }
    
    /**
     * Only raises the flag: the cursor keeps its node until the next childNode call, which jumps
     * back to the document's first child.
     */
    public DocumentReader reset(){
        firstTime = true;
        return this;
    }
}
