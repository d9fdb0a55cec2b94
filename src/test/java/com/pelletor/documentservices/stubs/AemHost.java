// Stand-in AEM host: sling-mock, in-memory documents, an Output service echoing the data
package com.pelletor.documentservices.stubs;

import static org.mockito.Mockito.mock;

import com.adobe.aemfd.docmanager.Document;
import com.adobe.aemfd.docmanager.DocumentFactory;
import com.adobe.fd.output.api.OutputService;
import com.pelletor.documentservices.core.DocumentServices;
import com.pelletor.documentservices.core.servlets.UseOutputService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.sling.testing.mock.sling.context.SlingContextImpl;

/**
 * Builds a sling-mock context with an in-memory Document factory and an Output service mock, then
 * registers DocumentServices and UseOutputService so post can run the servlet in-process.
 */
public class AemHost extends SlingContextImpl {

    private final UseOutputService servlet;

    public AemHost() {
        // setUp prepares the mock context that the registrations below use.
        setUp();
        // Every factory call reads its first argument fully as a stream, so the returned Document
        // can be read repeatedly and copied to a file.
        DocumentFactory.setInstance(mock(DocumentFactory.class, call -> {
            byte[] bytes = call.<InputStream>getArgument(0).readAllBytes();
            return new Document() {
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(bytes);
                }

                public void copyToFile(File file) throws IOException {
                    Files.write(file.toPath(), bytes);
                }
            };
        }));
        // The default answer returns argument 1 for every method, so generatePDFOutput(template,
        // data, options) returns the data document unchanged.
        registerService(OutputService.class, mock(OutputService.class, call -> call.getArgument(1)));
        registerInjectActivateService(DocumentServices.class);
        servlet = registerInjectActivateService(UseOutputService.class);
    }

    public String post(String saveLocation, File... files) throws Exception {
        request().setMethod("POST");
        request().setContentType("multipart/form-data");
        request().addRequestParameter("saveLocation", saveLocation);
        for (File file : files) {
            // Each file becomes a multipart parameter named after the file, carrying its bytes and
            // file name with a null content type.
            request().addRequestParameter(file.getName(), Files.readAllBytes(file.toPath()), null, file.getName());
        }
        servlet.service(request(), response());
        return response().getOutputAsString();
    }

    /**
     * The first argument is the save location; each remaining argument is a file path to upload;
     * tearDown releases the context afterwards.
     */
    public static void main(String[] args) throws Exception {
        AemHost host = new AemHost();
        host.post(args[0], Arrays.stream(args).skip(1).map(File::new).toArray(File[]::new));
        host.tearDown();
    }
}
