/*
 * Sling servlet at /bin/mergetemplatewithdata that takes a multipart upload of an XDP template and
 * XML data, copies both into a server directory named by the saveLocation parameter, passes them
 * to DocumentServices.mergeDataWithXdpTemplate, saves the returned document under
 * /content/demofilesuploaded with a .pdf suffix and replies with JSON holding the saved path. GET
 * requests go through the same POST handling. The uploads reach the merge only through the map
 * keys "xdpTemplate" and "xmlData".
 */
package com.pelletor.documentservices.core.servlets;

import com.adobe.aemfd.docmanager.Document;
import com.adobe.fd.output.api.OutputService;
import com.pelletor.documentservices.core.DocumentServices;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service=Servlet.class,
    property={
            "sling.servlet.methods=post",
            "sling.servlet.paths="+ "/bin/mergetemplatewithdata"
    })
public class UseOutputService extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 5292878830719742545L;
    private static final Logger log = LoggerFactory.getLogger(UseOutputService.class);
    @Reference
    OutputService outputService;
    // Provides both the merge and the repository save used by doPost.
    @Reference
    DocumentServices documentServices;

    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) {
        doPost(request, response);
    }

    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) {
        log.debug("In generate pdf batch");
        HashMap<String, Document> documentsMap = new HashMap<String, Document>();
        PrintWriter pw = null;
        // If saveLocation is missing, new File(null) throws NullPointerException before the
        // directory check.
        String saveLocation = request.getParameter("saveLocation");
        File f = new File(saveLocation);
        // Resolves the path against the working directory and collapses ".." segments, then
        // requires it to lie under user.dir. For example, with user.dir /srv/aem, "../etc" becomes
        // /srv/etc and gets 403. Path.startsWith compares whole components, so /srv/aem2 is not
        // accepted.
        if (!f.toPath().toAbsolutePath().normalize().startsWith(System.getProperty("user.dir"))) {
            response.setStatus(403);
            return;
        }
        // Creates the directory and any missing parents so the copies below have a target.
        if (!f.exists()) {
            f.mkdirs();
        }
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            Map<String, RequestParameter[]> params = request.getRequestParameterMap();
            for (Map.Entry<String, RequestParameter[]> pairs : params.entrySet()) {
                RequestParameter[] pArr = pairs.getValue();
                // Only the first value of each parameter name is examined.
                RequestParameter param = pArr[0];
                try {
                    if (!param.isFormField()) {
                        // Matching is by file-name suffix only. If several parts qualify, the last
                        // one processed replaces both the map entry and the fixed-name file.
                        if (param.getFileName().endsWith("xdp")) {
                            InputStream xdpStream = param.getInputStream();
                            Document xdpDocument = new Document(xdpStream);
                            xdpDocument.copyToFile(new File(saveLocation + File.separator + "fromui.xdp"));
                            documentsMap.put("xdpTemplate", xdpDocument);
                            log.debug("####  " + param.getFileName());
                        }
                        if (param.getFileName().endsWith("xml")) {
                            InputStream xmlStream = param.getInputStream();
                            log.debug("####  " + param.getFileName());
                            Document xmlDocument = new Document(xmlStream);
                            xmlDocument.copyToFile(new File(saveLocation + File.separator + "fromui.xml"));
                            documentsMap.put("xmlData", xmlDocument);

                        }
                    }
                } catch (Exception e) {
                    // Any read or copy failure aborts the whole request, with the cause wrapped.
                    throw new IllegalStateException(e);
                }
            }
        }
        // A non-multipart request reaches this point with an empty map.
        Document documentGenerated = this.documentServices.mergeDataWithXdpTemplate(documentsMap);
        log.debug("after calling the generate multiple PDF's");
        // The returned path becomes the "path" property of the JSON reply.
        String path = this.documentServices.saveDocumentInCrx("/content/demofilesuploaded", ".pdf",documentGenerated);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("path", path);
        response.setContentType("application/json");
        response.setHeader("Cache-Control", "nocache");
        response.setCharacterEncoding("utf-8");
        System.out.println(jsonObject.toString());
        try {
            pw = response.getWriter();
            pw.println(jsonObject.toString());
            pw.flush();
        } catch (IOException e) {
            // A write failure is only printed, because status and headers are already set.
            e.printStackTrace();
        }
    }
}
