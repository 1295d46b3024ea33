/*
 * Talks to a recording device over short-lived socket connections, one per request. Each public
 * method opens a SocketConnection to the stored host and port, writes a small XML message, flushes
 * it, reads the XML reply with a pull parser, and closes the connection in a finally block. The
 * message has a head (version string and numeric id) and a body. uploadFile follows its header
 * with the raw file bytes and reads back an integer result. querySysInfo and queryStatus copy
 * reply elements into caller-supplied DeviceSettings and MvdrInfo objects in place. Exceptions are
 * printed and turned into -1 or null rather than thrown to the caller.
 */
package dalladex.lib;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only the target address. Each request builds its own connection, serializer and parser, so
 * no socket or stream outlives a single call, and one instance can serve many requests one after
 * another.
 */
final class DeviceClient {
    private String host;
    private int port;
    private final boolean tlsEnabled = false;
    /**
     * typeZero and typeOne fill fixed body values in the requests below: 0 for filetype and for
     * the querySysInfo type, and 1 for both filecrc and fileversion.
     */
    final private int typeZero = 0;
    final private int typeOne = 1;
    final private int typeTwo = 2;
    final private int typeThree = 3;
    final private int typeFour = 4;
    final private int typeFive = 5;
    final private int typeSix = 6;
    final private int typeDefault = 0;
    final private int typeDefaultOne = 1;
    

    /**
     * ipaddr is stored as given and used for every later connection. The port is copied once here,
     * so changing RecorderController.cameraPort afterwards does not affect an existing instance.
     */
    DeviceClient(String ipaddr)
    {
        host=ipaddr;
        // Every request goes to the camera port setting (5677 unless a run sets it); only the host
        // differs between instances.
        port=RecorderController.cameraPort;
    }

    /**
     * Returns the device's result code for the upload, or -1 when the file does not exist, the
     * connection or header write fails, or no result arrives. The existence check comes first, so
     * a missing file never opens a socket. Example: a 2500-byte file report.bin is announced with
     * filename report.bin and filesize 2500, then its 2500 bytes follow, and the integer in the
     * reply's result element is returned.
     */
    final int uploadFile(File file) {
        if(file.exists()==false)
            return -1;
        SocketConnection    socketConnWrapper = new SocketConnection();
        socketConnWrapper.setHost(host);
        socketConnWrapper.setPort(port);
        try {
            socketConnWrapper.open();
            InputStream inputStream = socketConnWrapper.getInputStream();
            OutputStream outputStream = socketConnWrapper.getOutputStream();

            long fileLength = 0;
            String fileName = "";
            // filesize comes from file.length() before anything is sent, while transferFile later
            // streams whatever the file holds when it reads it; the file should not change between
            // these two steps.
            fileLength = file.length();
            fileName = file.getName();

            XmlSerializer serializer = null;
            // Same version string as the other two requests.
            String ver = "1.1.1.1";
            // A header error is printed and the call returns -1, so no raw bytes are streamed
            // after a header that was not fully written.
            try {
                serializer = XmlPullParserFactory.newInstance().newSerializer();
                // PrintWriter buffers characters, so the writer.flush below is what pushes the
                // header onto the socket before transferFile writes raw bytes to the same stream.
                // Without it the file bytes could reach the device ahead of the header. The writer
                // is flushed but never closed, so the underlying socket stream stays usable for
                // the file bytes.
                PrintWriter writer = new PrintWriter(outputStream);
                serializer.setOutput(writer);
                serializer.startDocument("utf-8", false);
                serializer.startTag(null, "message");
                serializer.startTag(null, "head");
                serializer.startTag(null, "version");
                serializer.text(ver);
                serializer.endTag(null, "version");
                // The head id differs per request: 1013 here, 1010 in querySysInfo and 1015 in
                // queryStatus.
                serializer.startTag(null, "id");
                serializer.text(String.valueOf(1013));
                serializer.endTag(null, "id");
                serializer.endTag(null, "head");
                serializer.startTag(null, "body");
                serializer.startTag(null, "filename");
                serializer.text(fileName);
                serializer.endTag(null, "filename");
                serializer.startTag(null, "filetype");
                // Only filename and filesize depend on the file. filetype is the constant 0, and
                // filecrc and fileversion both send the constant 1.
                serializer.text(String.valueOf(typeZero));
                serializer.endTag(null, "filetype");
                serializer.startTag(null, "filesize");
                serializer.text(String.valueOf(fileLength));
                serializer.endTag(null, "filesize");
                serializer.startTag(null, "filecrc");
                serializer.text(String.valueOf(typeOne));
                serializer.endTag(null, "filecrc");
                serializer.startTag(null, "fileversion");
                serializer.text(String.valueOf(typeOne));
                serializer.endTag(null, "fileversion");
                serializer.endTag(null, "body");
                serializer.endTag(null, "message");
                serializer.endDocument();
                serializer.flush();
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            // The header, the file bytes and the reply share one connection. The finally block
            // closes it only after transferFile has returned the parsed result.
            return transferFile(outputStream, inputStream, file);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            socketConnWrapper.close();
        }
        // Reached when opening the connection or the transfer threw outside the inner try.
        return -1;
    }

    /**
     * Streams the file in 1024-byte chunks, flushing after each, then reads the device's reply
     * through parseResult. Example: a 2500-byte file goes out as 1024, 1024 and 452 bytes, then
     * read returns -1 and the loop ends. If reading the file fails partway, the exception is
     * printed and the reply is still parsed. If the FileInputStream cannot be opened,
     * dataOutputStream stays null, no reply is read and -1 is returned.
     */
    private static int transferFile(OutputStream outputStream, InputStream inputStream, File file ) {
        int iResult = -1;
        int buffSize = 1024;
        FileInputStream fileinputStream = null;
        DataOutputStream dataOutputStream = null;
        byte[] buffer = new byte[buffSize];
        StringBuffer buffer1 = new StringBuffer();
        String end = new String("</message>");

        try {
            fileinputStream = new FileInputStream(file);
            dataOutputStream = new DataOutputStream(outputStream);

            int iLength = 0;
            while ((iLength = fileinputStream.read(buffer, 0, buffSize)) > 0) {
                dataOutputStream.write(buffer, 0, iLength);
                dataOutputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileinputStream != null) {
                    fileinputStream.close();
                }
                // the device answers with a result message once the file is sent
                if (dataOutputStream != null) {
                    // The reply is parsed before the DataOutputStream is closed, because closing
                    // it also closes the outputStream it wraps. A NumberFormatException from a
                    // non-numeric result is not an IOException, so it escapes this method and is
                    // caught in uploadFile, which then returns -1.
                    iResult = parseResult(inputStream);
                    dataOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return iResult;

    }

    /**
     * Returns the integer inside the first result element of the reply, or -1 if none appears
     * before the document ends or the parser fails. It returns as soon as that element has been
     * read, so nothing after it is consumed. Example:
     * <message><body><result>0</result></body></message> returns 0 straight after nextText.
     */
    private static int parseResult(InputStream inputStream) {
        int iRet = -1;
        XmlPullParserFactory factory = null;
        XmlPullParser parser = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int Type = parser.getEventType();
            String SName = "";
            while (Type != XmlPullParser.END_DOCUMENT) {
                switch (Type) {

                case XmlPullParser.START_TAG:
                    SName = parser.getName();
                    if (SName.equals("result")) {
                        // nextText leaves the parser on the matching end tag, so the check below
                        // still sees SName as result and returns before next() is called.
                        String imptRet = parser.nextText();
                        iRet = Integer.parseInt(imptRet);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    SName = parser.getName();

                    break;

                case XmlPullParser.START_DOCUMENT:

                    break;
                }
                // SName keeps the last tag name seen, start or end, so this also fires on a bare
                // </result> end tag. In that case it returns whatever iRet holds, which is -1 if
                // no value was read.
                if (SName.equals("result")) {
                    return iRet;
                }

                Type = parser.next();
            }
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return iRet;
    }

    /**
     * Sends a request with body type 0, fills info from the reply and returns that same object, or
     * returns null on failure. info.enabled records the outcome: it is set true just before
     * parsing and false when an exception reaches the outer catch. If only the request write
     * fails, null is returned and info.enabled is left as it was.
     */
    final DeviceSettings querySysInfo(DeviceSettings info) {
        SocketConnection socketConnWrapper = new SocketConnection();

        socketConnWrapper.setHost(host);
        socketConnWrapper.setPort(port);

        try {
            socketConnWrapper.open();
            OutputStream outputStream = socketConnWrapper.getOutputStream();
            XmlSerializer serializer = null;
            String ver = "1.1.1.1";
            try {
                serializer = XmlPullParserFactory.newInstance().newSerializer();
                PrintWriter writer = new PrintWriter(outputStream);
                serializer.setOutput(writer);
                serializer.startDocument("utf-8", false);
                serializer.startTag(null, "message");
                serializer.startTag(null, "head");
                serializer.startTag(null, "version");
                serializer.text(ver);
                serializer.endTag(null, "version");
                serializer.startTag(null, "id");
                serializer.text(String.valueOf(1010));
                serializer.endTag(null, "id");
                serializer.endTag(null, "head");
                serializer.startTag(null, "body");
                serializer.startTag(null, "type");
                serializer.text(String.valueOf(typeZero));
                serializer.endTag(null, "type");

                serializer.endTag(null, "body");
                serializer.endTag(null, "message");
                serializer.endDocument();
                serializer.flush();
                writer.flush();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            InputStream inputStream = socketConnWrapper.getInputStream();
            // Set before parsing so a reply that parses through keeps it true. An exception while
            // parsing, such as a non-numeric value in an integer element, skips the return and
            // reaches the false assignment below. Any fields parsed before the exception have
            // already been written into info.
            info.enabled = true;
            return parseSysInfo(inputStream, info);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            socketConnWrapper.close();
        }
        info.enabled = false;
        return null;
    }

    /**
     * Walks the reply with a section index i. A start tag naming a section sets i: sysinfo 0,
     * imageset 1, gsensorset 2, diskset 3, wifiset 4, formatop 5, keyset 6. The matching end tag
     * resets i to -1. Leaf tags inside a section are matched by exact, case-sensitive name and
     * copied into the corresponding sub-object of info. Elements absent from the reply leave
     * earlier values in info untouched, and leaf tags outside any section are ignored.
     * Integer.parseInt failures are not caught here.
     */
    private static DeviceSettings parseSysInfo(InputStream inputStream, DeviceSettings info) {
        XmlPullParser parser;
        int i = -1;
        try {
            XmlPullParserFactory factory = null;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();

            parser.setInput(inputStream, "utf-8");

            int Type = parser.getEventType();
            String SName = "";

            while (Type != XmlPullParser.END_DOCUMENT) {
                switch (Type) {

                case XmlPullParser.START_DOCUMENT:

                    break;
                case XmlPullParser.START_TAG:
                    SName = parser.getName();
                    if (SName.equals("sysinfo") == true) {
                        i = 0;
                    } else if (SName.equals("imageset") == true) {
                        i = 1;
                    } else if (SName.equals("gsensorset") == true) {
                        i = 2;
                    } else if (SName.equals("diskset") == true) {
                        i = 3;
                    } else if (SName.equals("wifiset") == true) {
                        i = 4;
                    } else if (SName.equals("formatop") == true) {
                        i = 5;
                    } else if (SName.equals("keyset") == true) {
                        i = 6;
                    }
                    // wifiset and formatop set i to 4 and 5 but have no branch below, so their
                    // children are skipped. Each leaf read with nextText is consumed through its
                    // end tag, so leaf end tags never reach the END_TAG case.
                    if (i == 0) {
                        if (SName.equals("sn") == true) {
                            String imptRet = parser.nextText();
                            info.deviceInfo.sn= imptRet;
                        }
                        if (SName.equals("devtype") == true) {
                            String imptRet = parser.nextText();
                            info.deviceInfo.devType =imptRet;
                        }
                        if (SName.equals("hwversion") == true) {
                            String imptRet = parser.nextText();
                            info.deviceInfo.hwVersion=imptRet;
                        }
                        if (SName.equals("swversion") == true) {
                            String imptRet = parser.nextText();
                            info.deviceInfo.swVersion=imptRet;
                        }
                        if (SName.equals("releasedate") == true) {
                            String imptRet = parser.nextText();
                            info.deviceInfo.releaseDate=imptRet;
                        }

                    } else if (i == 1) {
                        if (SName.equals("mainres") == true) {
                            String imptRet = parser.nextText();
                            info.deviceImageInfo.mainRes=Integer.parseInt(imptRet);
                        }
                        if (SName.equals("subres") == true) {
                            String imptRet = parser.nextText();
                            info.deviceImageInfo.subRes=Integer.parseInt(imptRet);
                        }
                        if (SName.equals("quality") == true) {
                            String imptRet = parser.nextText();
                            info.deviceImageInfo.quality=Integer.parseInt(imptRet);
                        }
                        if (SName.equals("enctype") == true) {
                            String imptRet = parser.nextText();
                            info.deviceImageInfo.encType=Integer.parseInt(imptRet);
                        }
                        if (SName.equals("timeosd") == true) {
                            String imptRet = parser.nextText();
                            // Flag values count as true for any nonzero number: 1 gives true, 0
                            // gives false, and 2 also gives true.
                            info.deviceImageInfo.isTimeOdsOpen=Integer.parseInt(imptRet)!=0;
                        }
                        if (SName.equals("userosd") == true) {
                            String imptRet = parser.nextText();
                            info.deviceImageInfo.userOds=imptRet;
                        }
                    } else if (i == 2) {
                        // enable and level are read only while i is 2, so a tag with the same name
                        // in another section is not copied here.
                        if (SName.equals("enable") == true) {
                            String imptRet = parser.nextText();
                            info.gSensorInfo.enabled=Integer.parseInt(imptRet)!=0;
                        }
                        if (SName.equals("level") == true) {
                            String imptRet = parser.nextText();
                            info.gSensorInfo.level=Integer.parseInt(imptRet);
                        }
                    } else if (i == 3) {
                        if (SName.equals("overwrite") == true) {
                            String imptRet = parser.nextText();
                            info.diskSetInfo.isOverWrite=Integer.parseInt(imptRet)!=0;
                        }
                        if (SName.equals("packtime") == true) {
                            String imptRet = parser.nextText();
                            info.diskSetInfo.packageTime=Integer.parseInt(imptRet);
                        }
                        if (SName.equals("recordmode") == true) {
                            String imptRet = parser.nextText();
                            info.diskSetInfo.recordMode=Integer.parseInt(imptRet);
                        }
                        if (SName.equals("audioswitch") == true) {
                            String imptRet = parser.nextText();
                            info.diskSetInfo.enableAudio=Integer.parseInt(imptRet)!=0;
                        }
                    } else if (i == 6) {
                        if (SName.equals("mode") == true) {
                            String imptRet = parser.nextText();
                            info.blKeyInfo.keyAction=Integer.parseInt(imptRet);
                        }
                        if (SName.equals("recordtime") == true) {
                            String imptRet = parser.nextText();
                            info.blKeyInfo.videoLength=Integer.parseInt(imptRet);
                        }
                       
                        if (SName.equals("photocount") == true) {
                            String imptRet = parser.nextText();
                            info.blKeyInfo.captionSize=Integer.parseInt(imptRet);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    SName = parser.getName();
                    // Only section end tags reset i. The end tag of an unhandled nested element
                    // keeps the current section active.
                    if (SName.equals("sysinfo") == true) {
                        i = -1;
                    } else if (SName.equals("imageset") == true) {
                        i = -1;
                    } else if (SName.equals("gsensorset") == true) {
                        i = -1;
                    } else if (SName.equals("diskset") == true) {
                        i = -1;
                    } else if (SName.equals("wifiset") == true) {
                        i = -1;
                    } else if (SName.equals("formatop") == true) {
                        i = -1;
                    }
                    else if (SName.equals("keyset") == true) {
                        i = -1;
                    }
                    break;
                }
                Type = parser.next();
            }
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // info is returned even after a parser or I/O error, holding whatever was read up to that
        // point.
        return info;
    }

    /**
     * Sends request id 1015 with the caller's type in the body and fills stat in place from the
     * reply. Returns stat, or null when the connection, the request write or the parsing throws.
     * It sets no enabled flag, so callers can detect failure only by the null result.
     */
    final MvdrInfo queryStatus(MvdrInfo stat, int type) {
        SocketConnection socketConnWrapper = new SocketConnection();

        socketConnWrapper.setHost(host);
        socketConnWrapper.setPort(port);

        try {
            socketConnWrapper.open();
            OutputStream outputStream = socketConnWrapper.getOutputStream();
            XmlSerializer serializer = null;
            String ver = "1.1.1.1";
            try {
                serializer = XmlPullParserFactory.newInstance().newSerializer();
                PrintWriter writer = new PrintWriter(outputStream);
                serializer.setOutput(writer);
                serializer.startDocument("utf-8", false);
                serializer.startTag(null, "message");
                serializer.startTag(null, "head");
                serializer.startTag(null, "version");
                serializer.text(ver);
                serializer.endTag(null, "version");
                serializer.startTag(null, "id");
                serializer.text(String.valueOf(1015));
                serializer.endTag(null, "id");
                serializer.endTag(null, "head");
                serializer.startTag(null, "body");
                serializer.startTag(null, "type");
                serializer.text(String.valueOf(type));
                serializer.endTag(null, "type");

                serializer.endTag(null, "body");
                serializer.endTag(null, "message");
                serializer.endDocument();
                serializer.flush();
                writer.flush();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            InputStream inputStream = socketConnWrapper.getInputStream();
            // A NumberFormatException from parseStatus is caught by the outer catch below. A bad
            // numeric value therefore yields null, even though stat may already hold some newly
            // parsed values.
            return parseStatus(inputStream,stat);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            socketConnWrapper.close();
        }
        return null;
    }
    /**
     * Uses the same section-index walk as parseSysInfo, with productinfo as section 0 and
     * sysstatus as section 1. Leaf names are case-sensitive and differ between the sections: for
     * example, DiskArr fills productInfo.diskArray while DiskArry fills systemStat.diskStatus.
     * Parser and I/O errors are printed and the partly filled info is returned.
     */
    private static MvdrInfo parseStatus(InputStream inputStream, MvdrInfo info ) {
        XmlPullParser parser;
        int i = -1;
        try {
            XmlPullParserFactory factory = null;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int Type = parser.getEventType();
            String SName = "";
            while (Type != XmlPullParser.END_DOCUMENT) {
                switch (Type) {

                case XmlPullParser.START_DOCUMENT:

                    break;
                case XmlPullParser.START_TAG:
                    SName = parser.getName();
                    if (SName.equals("productinfo") == true) {
                        i = 0;
                    } else if (SName.equals("sysstatus") == true) {
                        i = 1;
                    }  
                    // While i is -1, as before the first section or between sections, leaf tags
                    // are skipped.
                    if (i == 0) {
                        if (SName.equals("DevType") == true) {
                            String imptRet = parser.nextText();
                            info.productInfo.type = Integer.parseInt(imptRet);
                        }
                        if (SName.equals("VChnCount") == true) {
                            String imptRet = parser.nextText();
                            info.productInfo.vChnCount = Integer.parseInt(imptRet);
                        }
                        if (SName.equals("AChnCount") == true) {
                            String imptRet = parser.nextText();
                            info.productInfo.aChnCount = Integer.parseInt(imptRet);
                        }
                        if (SName.equals("InCount") == true) {
                            String imptRet = parser.nextText();
                            info.productInfo.inCount = Integer.parseInt(imptRet);
                        }
                        if (SName.equals("OutCount") == true) {
                            String imptRet = parser.nextText();
                            info.productInfo.outCount = Integer.parseInt(imptRet);
                        }
                        if (SName.equals("SerialCount") == true) {
                            String imptRet = parser.nextText();
                            info.productInfo.serialCount = Integer.parseInt(imptRet);
                        }
                        if (SName.equals("DiskCount") == true) {
                            String imptRet = parser.nextText();
                            info.productInfo.diskCount = Integer.parseInt(imptRet);
                        }

                        if (SName.equals("DiskArr") == true) {
                            String imptRet = parser.nextText();
                            info.productInfo.diskArray = imptRet;
                            
                        }
                        if (SName.equals("AuthRst") == true) {
                            String imptRet = parser.nextText();
                            info.productInfo.authResult = imptRet;
                            
                        }
                        if (SName.equals("Mac") == true) {
                            String imptRet = parser.nextText();
                            info.productInfo.mac = imptRet;
                            
                        }                        
                    }
                    else if (i == 1) {
                        if (SName.equals("hwversion") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.hardwareVersion=imptRet;
                           
                        }
                        if (SName.equals("swversion") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.softwareVersion=imptRet;
                          
                        }
						if (SName.equals("mcuversion") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.mcuVersion=imptRet;                          
                        }
						if (SName.equals("devid") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.deviceSn=imptRet;                           
                        }
						// voltage, temperature, acc and lock are parsed as integers; the other
						// sysstatus leaves are kept as raw strings.
						if (SName.equals("voltage") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.voltage=Integer.parseInt(imptRet);                            
                        }
						if (SName.equals("temperature") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.temperature=Integer.parseInt(imptRet);						                           
                        }
						if (SName.equals("acc") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.accStatus=Integer.parseInt(imptRet);						                        
                        }
						if (SName.equals("lock") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.status=Integer.parseInt(imptRet);                          
                        }
						if (SName.equals("iostatus") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.ioStatus=imptRet;                          
                        }
						if (SName.equals("gsensor") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.gsensorStatus=imptRet;                         
                        }
						if (SName.equals("gps") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.gpsStatus=imptRet;                          
                        }
						if (SName.equals("center1") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.center1=imptRet;
                        }
						if (SName.equals("center2") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.center2=imptRet;
                        }
						
						if (SName.equals("DiskArry") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.diskStatus=imptRet;                           
                        }
						if (SName.equals("G4") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.g4=imptRet;                           
                        }
						if (SName.equals("WIFI") == true) {
                            String imptRet = parser.nextText();
							info.systemStat.wifiStatus=imptRet;                           
                        }
						
                    }
                    break;
                case XmlPullParser.END_TAG:
                    SName = parser.getName();
                    // Resetting i here keeps leaves that follow a closed section from being
                    // written into it.
                    if (SName.equals("productinfo") == true) {
                        i = -1;
                    } else if (SName.equals("sysstatus") == true) {
                        i = -1;
                    } 
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break;
                }
                Type = parser.next();
            }
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

}
