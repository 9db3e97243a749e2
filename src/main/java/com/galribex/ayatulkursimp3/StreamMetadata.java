package com.galribex.ayatulkursimp3;

/**
 * What a SHOUTcast server tells of its stream on its status page 7.html. empty() stands for "no
 * metadata" and is compared by reference.
 */
class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero while the stream is on the air. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    private String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the body of 7.html: "currentListeners,streamStatus,peakListeners,maxListeners,
     * uniqueListeners,bitrate,songTitle", perhaps inside html and body tags. The song title is the
     * rest of the line and may hold commas. Example: "<html><body>3,1,9,100,2,128,Song, Live
     * </body></html>" gives 3 listening now, online, peak 9, maximum 100, 2 unique, 128 kbps and
     * "Song, Live". A body with fewer fields or a field that is not a number gives empty().
     */
    static StreamMetadata parse(String body) {
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    String getSongTitle() {
        return songTitle;
    }
}
