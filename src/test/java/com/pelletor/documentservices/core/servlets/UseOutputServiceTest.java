/*
 * Posts real temporary files through AemHost and checks the servlet's two side effects: uploads
 * copied into the save location, and a merged PDF stored in the repository. The Output mock echoes
 * the data document, so the stored PDF's bytes equal the uploaded XML.
 */
package com.pelletor.documentservices.core.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelletor.documentservices.stubs.AemHost;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UseOutputServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

    @Test
    public void postMergesUploadsIntoStoredPdf() throws Exception {
        String folder = tmp.getRoot() + "/new";
        AemHost host = new AemHost();
        // The stored path is taken as the fourth quote-delimited token (index 3) of the response
        // text.
        String path = host.post(folder, upload("a.xdp", "xdp"), upload("b.xml", "xml"), upload("c.txt", "")).split("\"")[3];
        // c.txt is not copied; only the xdp and xml uploads appear, renamed to fromui.*.
        assertEquals(Set.of("fromui.xdp", "fromui.xml"), Set.of(new File(folder).list()));
        assertEquals("xdp", Files.readString(new File(folder, "fromui.xdp").toPath()));
        assertTrue(path.matches("/content/demofilesuploaded/.+\\.pdf"));
        assertEquals("xml", new String(host.resourceResolver().getResource(path).adaptTo(InputStream.class).readAllBytes()));
        // A post with no uploads writes nothing to the response.
        assertEquals("", new AemHost().post(".."));
        // A save location that is an existing file makes the post throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new AemHost().post(folder + "/fromui.xdp", upload("d.xml", "")));
    }

    private File upload(String name, String content) throws Exception {
        return Files.writeString(tmp.newFile(name).toPath(), content).toFile();
    }
}
