/*
 * Reads comma-separated log lines from a file into a ring of 30 reused LogRecord objects, so each
 * of the last 30 lines read can be fetched again by its line index.
 */
package dalladex.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

final class RecordReader
{
    private int              lineIndex;
    private BufferedReader   reader;
    private LogRecord        records[]  = LogRecord.createArray(30);

    /**
     * skipLines lines are discarded before the first record. If that fails, the file is closed and
     * the exception is rethrown.
     */
    RecordReader(String fileName, int skipLines) throws IOException
    {
        openFile(fileName);
        try {
            for(int n = 0; n < skipLines; n++) {
                reader.readLine();
            }
        } catch (IOException e) {
            reader.close();
            throw e;
        }
    }

    final void openFile(String fileName) throws IOException
    {
        if (reader != null)
            reader.close();
        reader = new BufferedReader(new FileReader(fileName));
    }

    final LogRecord readRecord(int index) throws IOException
    {
        if (index >= lineIndex)
        {
            boolean fileRead = false;
            String line = reader.readLine();
            if (line != null)
            {
                // This object is overwritten 30 lines later.
                LogRecord rec = records[lineIndex%records.length];

                String fields[] = line.split(",");
                rec.type        = Byte.parseByte(fields[0]);
                rec.accuracy    = Integer.parseInt(fields[1]);
                rec.timeMillis  = Long.valueOf(fields[2]);
                rec.systemTime  = Long.valueOf(fields[3]);
                rec.heading     = Float.valueOf(fields[4]);
                rec.latitude    = Float.valueOf(fields[5]);
                rec.speed       = Float.valueOf(fields[6]);

                lineIndex++;
                fileRead = true;
            }
            if (fileRead == false) return null;
        }

        return records[index%records.length];
    }
}
