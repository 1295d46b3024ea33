package dalladex.lib;

/**
 * One row of recorded_files: a raw recording of a trip document, started at startTs. dvr is the
 * recording's state: 0 while it is written, 1 for one that is kept.
 */
public class RecordedFileInfo
{
    int id;
    String tripDocName;
    long startTs;
    int dvr;

    public RecordedFileInfo() { }
}
