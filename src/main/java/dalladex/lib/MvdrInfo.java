/*
 * Plain holder for two groups of values reported by a device: product capabilities and a system
 * status snapshot. The constructor creates both groups empty, and callers in the package fill them
 * field by field. Each group's toString renders its fields for logging. The outer class has no
 * toString, so printing MvdrInfo itself gives Object's default text.
 */
package dalladex.lib;

final class MvdrInfo {
    /**
     * Numbers start at 0 and strings at null until a caller fills them.
     */
    final class ProductInfo {
        int type;
        int vChnCount;
        int aChnCount;
        int inCount;
        int outCount;
        int serialCount;
        int diskCount;
        String diskArray;
        String authResult;
        String model;
        String mac;

        @Override
        public final String toString() {
            // The fields are copied to locals first; the output is the same as reading the fields
            // directly.
            int type = this.type;
            int vChnCount = this.vChnCount;
            int aChnCount = this.aChnCount;
            int inCount = this.inCount;
            int outCount = this.outCount;
            int serialCount = this.serialCount;
            int diskCount = this.diskCount;
            String diskArray = this.diskArray;
            String authResult = this.authResult;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MVDRProductInfo :( type: ");
            stringBuilder.append(type);
            stringBuilder.append( " VChnCount: ");
            stringBuilder.append(vChnCount);
            stringBuilder.append(" AChnCount: ");
            stringBuilder.append(aChnCount);
            stringBuilder.append(" InCount: ");
            stringBuilder.append(inCount);
            stringBuilder.append(" OutCount: ");
            stringBuilder.append(outCount);
            stringBuilder.append(" SerialCount: ");
            stringBuilder.append(serialCount);
            stringBuilder.append(" DiskCount: ");
            stringBuilder.append(diskCount);
            stringBuilder.append(" DiskArry: ");
            stringBuilder.append(diskArray);
            // The angle brackets make an empty result visible as "<>", and an unset one prints as
            // "<null>".
            stringBuilder.append(" AuthRst: <");
            stringBuilder.append(authResult);
            stringBuilder.append(">)\n");
            return stringBuilder.toString();
        }
    }

    /**
     * Inner class, so each instance belongs to the MvdrInfo that created it.
     */
    final class SystemStat {
        int status;
        String hardwareVersion;
        String softwareVersion;
        String mcuVersion;
        String deviceSn;
        int voltage;
        int temperature;
        String batteryStatus;
        String gpsStatus;
        String gsensorStatus;
        String storageStatus;
        String diskStatus;
        String wifiStatus;
        int accStatus;
        String ioStatus;
        String recordStatus;
        String center1;
        String center2;
        String g4;

        @Override
        public final String toString() {
            // Prints one field per line, starting on the header line. status, batteryStatus,
            // diskStatus, recordStatus, center1, center2 and g4 are left out, and the text ends
            // with ")" and no newline.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MVDRSystemStat: ( Hardware Version: ");
            stringBuilder.append(this.hardwareVersion);
            stringBuilder.append("\nSoftware Version: ");
            stringBuilder.append(this.softwareVersion);
            stringBuilder.append("\nMCU Version: ");
            stringBuilder.append(this.mcuVersion);
            stringBuilder.append("\nDevice SN: ");
            stringBuilder.append(this.deviceSn);
            stringBuilder.append("\nVoltage: ");
            stringBuilder.append(this.voltage);
            stringBuilder.append("\nTemperature: ");
            stringBuilder.append(this.temperature);
            stringBuilder.append("\nACC Status: ");
            stringBuilder.append(this.accStatus);
            stringBuilder.append("\nIO Status: ");
            stringBuilder.append(this.ioStatus);
            stringBuilder.append("\nGsensor Status : ");
            stringBuilder.append(this.gsensorStatus);
            stringBuilder.append("\nGPS Status: ");
            stringBuilder.append(this.gpsStatus);
            stringBuilder.append("\nStorage Status: ");
            stringBuilder.append(this.storageStatus);
            stringBuilder.append("\nWIFI Status: ");
            stringBuilder.append(this.wifiStatus);
            stringBuilder.append(")");
            return stringBuilder.toString();
        }
    }

    /**
     * Both fields are set in the constructor, so they are non-null unless a caller reassigns them.
     */
    SystemStat systemStat;
    ProductInfo productInfo;

    MvdrInfo()
    {
        systemStat = new SystemStat();
        productInfo = new ProductInfo();
    }

}
