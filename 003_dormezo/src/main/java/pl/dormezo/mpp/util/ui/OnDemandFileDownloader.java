/*
 * Vaadin download extension that builds the file only when a request arrives. The constructor
 * wraps the given source in a StreamResource with an empty name and turns caching off. On every
 * connector request the file name is first read again from the same source, then the base class
 * serves the stream, which the StreamResource also pulls from that source.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;

import java.io.IOException;

/**
 * File downloader whose file is produced only when the user clicks: the stream and the file name
 * are asked of the resource at each download, not when the downloader is created.
 */
public class OnDemandFileDownloader extends FileDownloader {

    private static final long serialVersionUID = -4322436734297412693L;

    private final OnDemandStreamResource onDemandStreamResource;

    public OnDemandFileDownloader(OnDemandStreamResource onDemandStreamResource) {
        // The empty name is overwritten in handleConnectorRequest before any download is served.
        super(new StreamResource(onDemandStreamResource, ""));
        this.onDemandStreamResource = onDemandStreamResource;
        // Each download is a new file under the same address: the browser must not keep one.
        getStreamResource().setCacheTime(0);
    }

    @Override
    public boolean handleConnectorRequest(VaadinRequest request, VaadinResponse response, String path) throws IOException {
        // Set before super runs, so the response carries the name the source gives at this click.
        getStreamResource().setFilename(onDemandStreamResource.getFilename());
        return super.handleConnectorRequest(request, response, path);
    }

    private StreamResource getStreamResource() {
        // The cast relies on the StreamResource passed to the base class in the constructor;
        // another resource type set later would fail here.
        return (StreamResource) getFileDownloadResource();
    }

    /**
     * Supplies the file to download and its name.
     */
    public interface OnDemandStreamResource extends StreamResource.StreamSource {

        String getFilename();
    }
}
