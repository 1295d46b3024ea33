/*
 * Declares the operations on recorded_files. Deletion and event lookup both pick a file by its
 * document name plus a start timestamp.
 */
package dalladex.lib;

/**
 * The queries on recorded_files, implemented by DataAccessObject_Impl.
 */
interface DataAccessObject
{
    void insertRecordedFileInfo(RecordedFileInfo info);

    void deleteRecordedFileInfo(String docName, long startTs);

    RecordedFileInfo[] getAll();

    RecordedFileInfo[] getAllFilesInfo(String docName);

    RecordedFileInfo getEventRawFileInfo(String docName, long eventStartTs);
}
