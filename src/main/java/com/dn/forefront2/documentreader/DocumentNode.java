/*
 * Wraps one DOM element together with its parent, its position among the parent's element
 * children, the owning Document and a file path, so callers can walk, read, extend and save an XML
 * tree. The navigation methods (childNode, nextNode, getChildNodes) and both insert methods each
 * build a fresh DocumentNode and copy the parent, document and path into it, so every wrapper
 * handed out can itself insert and save. Positions count only element children: text, comment and
 * other node types are skipped in every loop. Edits go straight into the shared Document, and save
 * writes that whole document to the stored path.
 */
package com.dn.forefront2.documentreader;

import java.io.File;
import java.io.Serializable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentNode implements Serializable{

    /**
     * Most methods dereference this, so set must be called before they are used.
     */
    private Node node;
    /**
     * Used by nextNode and delete; it stays null on a wrapper built with the no-argument
     * constructor until setParentNode is called.
     */
    private Node parentNode;
    
    /**
     * Zero-based position among the parent's element children; nextNode increments it in place.
     */
    private int currentNodeIndex = 0;
    /**
     * Destination for save; it stays empty until setDocumentPath is called.
     */
    private String documentPath = "";
    /**
     * Serves as the factory for new elements and attributes in insert, and is the tree that save
     * writes.
     */
    private Document doc;
    
    public DocumentNode(){
    }
    
    public void set(Node node){
        this.node = node;
    }
    
    public Node get(){
        return node;
    }
    
    public Node getParentNode(){
        return parentNode;
    }
    
    public void setParentNode(Node parentNode){
        this.parentNode = parentNode;    
    }
    
    public int getCurrentNodeIndex(){
        return currentNodeIndex;
    }
    
    public void setCurrentNodeIndex(int currentNodeIndex){
        this.currentNodeIndex = currentNodeIndex;
    }
    
    public String getName(){  
        return node.getNodeName();
    }
    
    public String getAttribute(String name){
        // Returns null when the attribute is absent; throws NullPointerException when the node is
        // not an element and has no attribute map.
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }
    
    /**
     * Returns a wrapper for the first element child, or null when there is none; for children
     * [text, comment, <a>, <b>] it returns <a>. Its index keeps the default 0, which matches its
     * place as the first element, so nextNode on it moves to <b>.
     */
    public DocumentNode childNode(){
        DocumentNode node = new DocumentNode();
        NodeList childNodes = this.node.getChildNodes();
        for(int i = 0; i < childNodes.getLength(); i++){
            Node childNode = childNodes.item(i);
            if(childNode.getNodeType() != Node.ELEMENT_NODE){
                continue;
            }
            node.set(childNode);
            node.setParentNode(this.node);
            node.setDocument(doc);
            node.setDocumentPath(documentPath);
            return node;
        }
        return null;
    }
    
    /**
     * Increments this wrapper's own index before searching, so repeated calls on one object walk
     * forward: starting at 0, the first call returns element 1 and the second returns element 2.
     * The returned wrapper carries the new index, so chained calls also work. It returns null past
     * the last element and needs parentNode to be set.
     */
    public DocumentNode nextNode(){
        DocumentNode node = new DocumentNode();
        currentNodeIndex++;
        NodeList childNodes = parentNode.getChildNodes();
        // j counts element siblings only, so whitespace text between elements does not shift the
        // index.
        int j = 0;
        for(int i = 0; i < childNodes.getLength(); i++){
            Node childNode = childNodes.item(i);
            if(childNode.getNodeType() != Node.ELEMENT_NODE) continue;
            
            if(currentNodeIndex == j){
                node.set(childNode);
                node.setDocumentPath(documentPath);
                node.setDocument(doc);
                node.setParentNode(parentNode);
                node.setCurrentNodeIndex(currentNodeIndex);
                return node;
            }
            j++;
        }
        return null;
    }
    
    /**
     * Creates an element with the given attributes, appends it as the last child of this node and
     * returns a wrapper for it. An attribute whose name repeats an earlier one replaces it, as
     * setAttributeNode does in DOM.
     */
    public DocumentNode insert(String tagName, DocumentAttribute ... attributes){
        DocumentNode node = new DocumentNode();
        Element nodeElement = doc.createElement(tagName);
        for(DocumentAttribute attribute : attributes){
            Attr attributeNode = doc.createAttribute(attribute.getName());
            attributeNode.setNodeValue(attribute.getValue());
            nodeElement.setAttributeNode(attributeNode);
        }

        get().appendChild(nodeElement);

        node.set(nodeElement);
        node.setDocumentPath(documentPath);
        node.setDocument(doc);
        node.setParentNode(this.node);
        // getLength runs after the append, so it includes the new element: with two existing
        // element children the new one gets index 2.
        node.setCurrentNodeIndex(getLength() - 1);
        
        return node;
    }
    
    /**
     * Works like the other insert but also sets the text content, and returns a wrapper positioned
     * at the new last element child.
     */
    public DocumentNode insert(String tagName, String text, DocumentAttribute ... attributes){
        DocumentNode node = new DocumentNode();
        Element nodeElement = doc.createElement(tagName);
        nodeElement.setTextContent(text);
        for(DocumentAttribute attribute : attributes){
            Attr attributeNode = doc.createAttribute(attribute.getName());
            attributeNode.setNodeValue(attribute.getValue());
            nodeElement.setAttributeNode(attributeNode);
        }
        // Text is set before the attributes, and both are set before the element is attached.
        this.node.appendChild(nodeElement);
        node.setParentNode(this.node);
        // The count is taken after appendChild, so it includes the element just added.
        node.setCurrentNodeIndex(getLength() - 1);
        node.set(nodeElement);
        node.setDocumentPath(documentPath);
        node.setDocument(doc);
        return node;
    }
    
    /**
     * Counts only element children, so a leaf, or an element holding only text, returns 0.
     */
    public int getLength(){
        int length = 0;
        NodeList childNodeElements = node.getChildNodes();
        for(int i = 0; i < childNodeElements.getLength(); i++){
            Node childNodeElement = childNodeElements.item(i);
            if(childNodeElement.getNodeType() != Node.ELEMENT_NODE) continue;
            length++;
        }
        return length;
    }
    
    /**
     * Indexes run from 0 to n-1 in document order, using the same counting as nextNode; the array
     * is empty when there are no element children.
     */
    public DocumentNode[] getChildNodes(){
        int length = getLength();
        DocumentNode[] childNodes = new DocumentNode[length];
        NodeList childNodeElements = node.getChildNodes();
        int j = 0;
        for(int i = 0; i < childNodeElements.getLength(); i++){
            Node childNodeElement = childNodeElements.item(i);
            if(childNodeElement.getNodeType() != Node.ELEMENT_NODE) continue;

            DocumentNode node = new DocumentNode();
            node.setParentNode(this.node);
            node.setDocument(doc);
            node.setDocumentPath(documentPath);
            node.set(childNodeElement);
            node.setCurrentNodeIndex(j);
            childNodes[j] = node;
            j++;
        }
        return childNodes;
    }
    
    /**
     * getTextContent concatenates the text of this node and all its descendants.
     */
    public String text(){
        return node.getTextContent();
    }
    
    /**
     * Needs parentNode; DOM removeChild throws DOMException when node is not a child of it.
     */
    public void delete(){
        parentNode.removeChild(node);
    }
    
    /**
     * Any failure, including an unwritable path, is printed to standard output and returns false.
     */
    public static boolean saveXMLDocument(Document doc, String path){
        try{
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A Transformer made without a stylesheet copies the tree unchanged, so the file gets
            // the DOM as it is, replacing any earlier content at path.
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
     * Writes the entire shared Document, not just this subtree.
     */
    public boolean save(){
        return saveXMLDocument(doc, documentPath);
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    public Document getDocument() {
        return doc;
    }

    public void setDocument(Document doc) {
        this.doc = doc;
    }
}
