public final class MessageRecord {

    public String fileName = "";     // The file name shown to the user

    public String realFileName = "";    // The name the server knows the file by

    public long fileSize = 0L;      // The file size in bytes

    public String fileTime = "";

    /**
     * Keeps the file name, real file name, time and size. The file type argument is not stored.
     */
    public MessageRecord(String fileName, String realFileName, String fileTime, String fileType, long fileSize) {
        this.fileName = fileName;
        this.realFileName = realFileName;
        this.fileSize = fileSize;
        this.fileTime = fileTime;
    }
}
