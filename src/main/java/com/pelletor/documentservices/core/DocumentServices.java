/*
 * Merges XML data into an XDP template through the injected Output service to get a PDF, and
 * stores a Document as an nt:file under a repository folder. Both methods log any exception and
 * return null instead of throwing, so callers must check for null. Each save opens its own service
 * resource resolver, and try-with-resources closes it after the commit.
 */
package com.pelletor.documentservices.core;

import com.adobe.aemfd.docmanager.Document;
import com.adobe.fd.output.api.OutputService;
import com.adobe.fd.output.api.PDFOutputOptions;

import java.util.Map;
import java.util.UUID;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service=DocumentServices.class)
public class DocumentServices {

    private static final Logger log = LoggerFactory.getLogger(DocumentServices.class);
    @Reference
    OutputService outputService;
    @Reference
    ResourceResolverFactory resolverFactory;

    /**
     * Reads the template from key "xdpTemplate" and the data from key "xmlData"; a missing key
     * passes null to the Output service.
     */
    public Document mergeDataWithXdpTemplate(Map<String, Document> documentsMap) {
        try {
            return outputService.generatePDFOutput(documentsMap.get("xdpTemplate"), documentsMap.get("xmlData"), new PDFOutputOptions());
        } catch (Exception e) {
            log.error("Merge failed", e);
            return null;
        }
    }

    public String saveDocumentInCrx(String folderPath, String extension, Document document) {
        try (ResourceResolver resolver = resolverFactory.getServiceResourceResolver(null)) {
            // Missing folders in the path are created as sling:Folder without saving, so the
            // single commit below persists the folder, file and content together.
            Resource folder = ResourceUtil.getOrCreateResource(resolver, folderPath, Map.of("jcr:primaryType", "sling:Folder"), null, false);
            // A random UUID name keeps repeated saves from colliding; the extension is appended as
            // given, so ".pdf" yields "<uuid>.pdf".
            Resource file = resolver.create(folder, UUID.randomUUID() + extension, Map.of("jcr:primaryType", "nt:file"));
            // The document's bytes go into the jcr:data property of the file's jcr:content child.
            resolver.create(file, "jcr:content", Map.of("jcr:primaryType", "nt:resource", "jcr:data", document.getInputStream()));
            resolver.commit();
            return file.getPath();
        } catch (Exception e) {
            log.error("Save failed", e);
            return null;
        }
    }
}
