// Stand-in for the host platform's attachment file service (not the real platform): files kept in memory by path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class FileServiceFactory {

    private static final FileService ATTACHMENT_FILE_SERVICE = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_FILE_SERVICE;
    }

    public static final class FileService {

        private static final Log log = LogFactory.getLog(FileService.class);

        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        /** Writes the bytes stored under the path; a path with no file writes nothing. */
        public void download(String path, OutputStream out, String userAgent) {
            byte[] bytes = path == null ? null : files.get(path);
            if (bytes == null) {
                log.warn("FileService.download no file at path " + path);
                return;
            }
            try {
                out.write(bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** Stand-in only: stores the stream's bytes and returns their path, "/attachment/<uuid>/<fileName>". */
        public String upload(String fileName, InputStream in) {
            String path = "/attachment/" + UUID.randomUUID() + "/" + fileName;
            try {
                files.put(path, in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        /** Stand-in only: stores the bytes under the given path (e.g. a material's picture path), as a run's data. */
        public void put(String path, byte[] bytes) {
            files.put(path, bytes);
        }
    }
}
