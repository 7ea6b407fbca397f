/*
 * Request wrapper that parses a multipart request once in the constructor, using MultipartRequest
 * to save uploads into saveDirectory, and then answers file and parameter queries from that parsed
 * result. Calls that are not overridden, such as headers, still go to the wrapped request.
 */
package ru.seltevo.server.servlet.multipart;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class MultipartWrapper extends HttpServletRequestWrapper {

    MultipartRequest multipartRequest = null;

    public MultipartWrapper(HttpServletRequest request, String saveDirectory) throws IOException {
        // super(request) must run first; parsing happens right after, so an IOException from
        // MultipartRequest aborts creation of the wrapper.
        super(request);
        // feed multipart-request instance to this MultipartWrapper
        multipartRequest = new MultipartRequest(request, saveDirectory);
    }

    public String getFileContentType(String name) {
        return multipartRequest.getFileContentType(name);
    }

    public File getFile(String name) {
        return multipartRequest.getFile(name);
    }

    public Set<String> getFileNames() {
        return multipartRequest.getFileNames();
    }

    public String getFilesystemName(String name) {
        // Forwards to getFileSystemName; the two names differ only in capitalisation.
        return multipartRequest.getFileSystemName(name);
    }

    @Override
    public String getParameter(String name) {
        return multipartRequest.getParameter(name);
    }

    /**
     * A fresh map is built on each call, mapping each parameter name to its String array of
     * values, so changing the map does not affect the parsed request.
     */
    public Map<String, ?> getParameterMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        Enumeration<String> names = getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            map.put(name, multipartRequest.getParameterValues(name));
        }
        return map;
    }

    public Enumeration<String> getParameterNames() {
        Vector<String> vector = new Vector<String>();
        // Names are copied into a Vector because this method must return an Enumeration, while
        // MultipartRequest supplies its names as something iterated with a for-each loop.
        for (String name : multipartRequest.getParameterNames()) {
            vector.add(name);
        }
        return vector.elements();
    }

    @Override
    public String[] getParameterValues(String name) {
        return multipartRequest.getParameterValues(name);
    }
}
