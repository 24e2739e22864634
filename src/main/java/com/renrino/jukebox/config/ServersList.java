package com.renrino.jukebox.config;

/**
 * Tracks which server in a list to use, rotating on each request and holding position after an
 * error.
 */
public class ServersList {
    boolean useService;
    int currentIndex = 0;
    /**
     * Starts empty; with useService set, getCurrentServer would then index past the end.
     */
    private String[] listOfServers = {};
    private boolean hasError = false;

    private ServersList() {
    }

    public static ServersList getNewInstance() {
        return new ServersList();
    }

    public void setListOfServers(String[] listOfServers) {
        this.listOfServers = listOfServers;
    }

    public void setUseService(boolean useService) {
        this.useService = useService;
    }

    /**
     * Without an error each call advances first, so the first call returns index 1, or index 0 for
     * a one-element list.
     */
    public String getCurrentServer() {
        if (!useService) {
            return "";
        }
        if (!hasError) {
            if (currentIndex < listOfServers.length - 1) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }
            return listOfServers[currentIndex];
        } else {
            return listOfServers[currentIndex];
        }
    }

    public void setErrorState() {
        hasError = true;
    }

    /**
     * Wraps to 0 after the last server and reports whether the new server uses https.
     */
    public boolean moveToNextServer() {
        if (currentIndex < listOfServers.length - 1) {
            currentIndex++;
        } else {
            currentIndex = 0;
        }
        return listOfServers[currentIndex].startsWith("https://");
    }

    /**
     * True only before the last index, so it is false once the rotation reaches the end even
     * though moveToNextServer wraps.
     */
    public boolean hasMoreServers() {
        if (!useService) {
            return false;
        }
        return currentIndex < listOfServers.length - 1;
    }
}
