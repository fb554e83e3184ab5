/*
 * Tests DocumentReader and DocumentNode on XML files in a JUnit temporary folder: building and
 * appending to a file, null results for a file that cannot be parsed or written, element
 * navigation that skips text nodes, and inserting and deleting child nodes.
 */
package com.dn.forefront2.documentreader;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Plain JUnit: the reader touches only javax.xml.
 */
public class DocumentReaderTest {

    /**
     * Each test gets a fresh folder, removed after the test, so the files never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void favouritesWrittenTwiceReadBackAsTwoTracksUnderOneRoot() throws Exception {
        String path = new File(folder.getRoot(), "favorites.xml").getPath();
        // As the song menu's add_to_favorite writes a new file, then adds to the existing one.
        DocumentReader.create(path).insert("favorite").insert("track", new DocumentAttribute("id", "7")).save();
        // childNode() steps from the document to its root element, so the second track goes under
        // "favorite" rather than beside it.
        DocumentReader.open(path).childNode().insert("track", new DocumentAttribute("id", "9")).save();

        DocumentReader reader = DocumentReader.open(path).childNode();
        assertEquals("favorite", reader.getName());
        DocumentNode[] tracks = reader.getChildNodes();
        assertEquals(2, tracks.length);
        assertEquals("track", tracks[0].getName());
        assertEquals("7", tracks[0].getAttribute("id"));
        assertEquals("9", tracks[1].getAttribute("id"));
        // An attribute a node lacks reads as null, on a track and on the root alike.
        assertNull(tracks[1].getAttribute("name"));
        assertNull(reader.getAttribute("id"));
    }

    @Test
    public void openAndSaveTellOfAFileTheyCannotParseOrWrite() throws Exception {
        File broken = folder.newFile("broken.xml");
        Files.write(broken.toPath(), "<favorite><track id=\"7\"></favorite>".getBytes(StandardCharsets.UTF_8));
        // The track element is never closed, so parsing fails and open returns null.
        assertNull(DocumentReader.open(broken.getPath()));

        String unwritable = new File(folder.getRoot(), "no/favorites.xml").getPath();
        // The folder "no" does not exist, so writing fails and save returns null.
        assertNull(DocumentReader.create(unwritable).insert("favorite").save());
    }

    @Test
    public void navigatesChildrenAndSiblingsSkippingText() throws Exception {
        File xml = folder.newFile("list.xml");
        Files.write(xml.toPath(), ("<list>\n  <a>one</a>\n  <b>two<c/></b>\n  <d>three</d>\n</list>")
                .getBytes(StandardCharsets.UTF_8));
        DocumentReader reader = DocumentReader.open(xml.getPath()).childNode();
        assertEquals("list", reader.getName());
        // The whitespace between elements is not counted: list has three element children, a, b
        // and d.
        assertEquals(3, reader.getLength());
        DocumentNode[] children = reader.getChildNodes();
        assertEquals("b", children[1].getName());
        assertEquals("d", children[2].getName());
        // Inside b the text "two" comes first, yet childNode() lands on the element c.
        assertEquals("c", children[1].childNode().getName());
        assertEquals("b", children[0].nextNode().getName());
        assertEquals("d", children[1].nextNode().getName());
        assertEquals("d", reader.get().getChildNodes()[1].nextNode().getName());

        // These calls move the reader itself: childNode() goes to a, then nextNode() goes to b and
        // then to d; a further nextNode() after d still reports d, and reset() goes back to the
        // document.
        assertEquals("one", reader.childNode().text());
        assertEquals("b", reader.nextNode().getName());
        assertEquals("three", reader.nextNode().text());
        assertEquals("d", reader.nextNode().getName());
        assertEquals("list", reader.reset().childNode().getName());
    }

    @Test
    public void insertedNodesStepAndDeleteUnderTheirParent() throws Exception {
        DocumentNode a = DocumentReader.create(new File(folder.getRoot(), "a.xml").getPath()).insert("list").insert("a").get();
        DocumentNode b = a.insert("b");
        DocumentNode c = a.insert("c", "text");
        // A node's nextNode() gives its next sibling, and it gives null after the last one (c),
        // unlike the reader.
        assertEquals("c", b.nextNode().getName());
        assertNull(c.nextNode());
        b.delete();
        c.delete();
        // After both children are deleted, a has no children left.
        assertEquals(0, a.getLength());
    }
}
