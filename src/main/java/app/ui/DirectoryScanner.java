package app.ui;

import java.util.Enumeration;

import app.ui2.EntryFilter;

/**
 * A background task used to scan the file system.
 */

public final class DirectoryScanner extends BackgroundTask {

    /**
     * Scanning starts from the filter given here, and every nested directory is scanned with that
     * same filter.
     */
    private EntryFilter rootDir;

    public DirectoryScanner(EntryFilter aRootDir) {
        this.rootDir = aRootDir;
        done = false;
    }

    public final void run() {

        if(listener != null) {
            listener.setGaugeMax(1);
            listener.resetGauge(0);
        }

        scanDirectory(rootDir, AppContext.rootPath);
        // Set even when the scan stopped early because running went false.
        done = true;
    }

    private void scanDirectory(EntryFilter aParentFilter, String aPath) {

        if(listener != null) {

            // Drops the last character, expected to be the trailing '/', so the label shows only
            // the last path segment. An empty path would throw here.
            String path = aPath.substring(0, aPath.length() - 1);

            listener.updateText(path.substring(path.lastIndexOf('/') + 1));
        }

        Enumeration fileEnumeration = FileUtil.list(aPath, Config.fileFilter);
        // An unlistable directory ends this branch quietly.
        if(fileEnumeration == null) return;

        if(listener != null) {

            while(running && fileEnumeration.hasMoreElements()) {
                
                String path = (String)fileEnumeration.nextElement();

                // If the path is a directory, scan it as well.
                if(FileUtil.isDirectory(aPath + path)) {
                    scanDirectory(aParentFilter, aPath + path);
                    // Directories skip the gauge: the maximum grows once per file entry, but the
                    // value grows only for accepted, loaded files.
                    continue;
                } else if(aParentFilter.accepts(path)) {
                    JarReader.load(aPath + path, false);
                    
                    listener.addToGauge(1);
                }

                listener.incrementGaugeMax(1);
            }
        } else {
            while(running && fileEnumeration.hasMoreElements()) {
                
                String path = (String)fileEnumeration.nextElement();

                // If the path is a directory, scan it as well.
                if(FileUtil.isDirectory(aPath + path)) {
                    scanDirectory(aParentFilter, aPath + path);
                } else if(aParentFilter.accepts(path)) {
                    JarReader.load(aPath + path, false);
                }
            }
        }
    }
}
