// Stand-in for the host platform's image file service extension (not the real platform): stored paths are already real paths.
package kd.bos.fileservice.extension;

public final class FileServiceExtFactory {

    private static final ImageFileServiceExt IMAGE_FILE_SERVICE_EXT = new ImageFileServiceExt();

    private FileServiceExtFactory() {
    }

    public static ImageFileServiceExt getImageFileServiceExt() {
        return IMAGE_FILE_SERVICE_EXT;
    }

    public static final class ImageFileServiceExt {

        public String getRealPath(String storedPath) {
            return storedPath;
        }
    }
}
