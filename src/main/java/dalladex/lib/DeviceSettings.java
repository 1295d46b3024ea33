/*
 * Holds a snapshot of a device's settings and status as six inner value groups. Each group is
 * created with its defaults when the outer object is built, and callers in the package then fill
 * the fields directly. toString joins the groups in a fixed order for logging. The inner classes
 * are not static, so each group belongs to one DeviceSettings instance.
 */
package dalladex.lib;

final class DeviceSettings {
    /**
     * Defaults: keyAction 0, captionSize 1, videoLength 10. The private type is always 7, since
     * nothing in the class changes it.
     */
    final class BlKeyInfo {
        /**
         * Each group except StatusInfo carries a fixed private type tag (7, 0, 1, 4, 2) that
         * appears only in its toString output.
         */
        private int type = 7;
        int keyAction = 0;
        int captionSize = 1;
        int videoLength = 10;

        @Override
        public final String toString() {
            // The text ends with '}' and a newline, like the other groups, so the combined dump
            // shows one group per line.
            return "BLKeyInfo{type=" + this.type + ", keyAction=" + this.keyAction + ", captionSize=" + this.captionSize + ", videoLength=" + this.videoLength + '}' + '\n';
        }
    }

    /**
     * The strings stay null until set and then print as "null".
     */
    final class DeviceInfo {
        private int type = 0;
        String sn;
        String devType;
        String hwVersion;
        String swVersion;
        String releaseDate;

        @Override
        public final String toString() {
            // Prints a literal 0 instead of reading the field; the result matches, because type is
            // private and never changed.
            return "DeviceInfo ( type : 0" + " sn: " + this.sn + " devType: " + this.devType + " hwVersion: " + this.hwVersion + " swVersion: " + this.swVersion + " releaseDate: " + this.releaseDate + " )\n";
        }
    }

    /**
     * isTimeOdsOpen defaults to true; the other numbers start at 0 and userOds at null.
     */
    final class DeviceImageInfo {
        private int type = 1;
        int mainRes;
        int subRes;
        boolean isTimeOdsOpen = true;
        String userOds;
        int quality;
        int encType;

        @Override
        public final String toString() {
            // The fields are copied to locals first; the output is the same as reading the fields
            // directly.
            int type = this.type;
            int mainRes = this.mainRes;
            int subRes = this.subRes;
            int quality = this.quality;
            int encType = this.encType;
            boolean isTimeOdsOpen = this.isTimeOdsOpen;
            String userOds = this.userOds;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("DeviceImageInfo ( type: ");
            stringBuilder.append(type);
            stringBuilder.append(" mainRes: ");
            stringBuilder.append(mainRes);
            stringBuilder.append(" subRes : ");
            stringBuilder.append(subRes);
            stringBuilder.append(" quality: ");
            stringBuilder.append(quality);
            stringBuilder.append(" encType: ");
            stringBuilder.append(encType);
            stringBuilder.append(" isTimeODSOpen: ");
            stringBuilder.append(isTimeOdsOpen);
            stringBuilder.append(" UserODS: ");
            stringBuilder.append(userOds);
            stringBuilder.append(" )\n");
            return stringBuilder.toString();
        }
    }

    /**
     * Defaults: overwrite on, packageTime 60, recordMode 0 and audio off.
     */
    final class DiskSetInfo {
        private int type = 4;
        boolean isOverWrite = true;
        int packageTime = 60;
        int recordMode;
        boolean enableAudio;

        @Override
        public final String toString() {
            return "DiskSetInfo ( type :" + this.type + " isOverWrite: " + this.isOverWrite + " packageTime: " + this.packageTime + " recoderMode: " + this.recordMode + " enableAudio: " + this.enableAudio + " )\n";
        }
    }

    /**
     * Starts disabled at level 0.
     */
    final class GSensorInfo {
        private int type = 2;
        boolean enabled;
        int level;

        @Override
        public final String toString() {
            int type = this.type;
            boolean enabled = this.enabled;
            int level = this.level;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("GSensorInfo ( type: ");
            stringBuilder.append(type);
            stringBuilder.append(" enabled: ");
            stringBuilder.append(enabled);
            stringBuilder.append(" level: ");
            stringBuilder.append(level);
            stringBuilder.append(" )\n");
            return stringBuilder.toString();
        }
    }

    /**
     * No type tag, and every value starts at false or 0 until filled.
     */
    final class StatusInfo {
        boolean isRecord;
        boolean isDiskExist;
        int diskSize;
        int diskUsed;
        int battery;

        @Override
        public final String toString() {
            boolean isRecord = this.isRecord;
            boolean isDiskExist = this.isDiskExist;
            int diskSize = this.diskSize;
            int diskUsed = this.diskUsed;
            int battery = this.battery;
            StringBuilder stringBuilder = new StringBuilder();
            // The labels printed here are "isRecod" and "isDiskExit", so anything that reads this
            // text must use those exact spellings.
            stringBuilder.append("StatusInfo(  isRecod: ");
            stringBuilder.append(isRecord);
            stringBuilder.append(" isDiskExit: ");
            stringBuilder.append(isDiskExist);
            stringBuilder.append(" diskSize: ");
            stringBuilder.append(diskSize);
            stringBuilder.append(" diskUsed: ");
            stringBuilder.append(diskUsed);
            stringBuilder.append(" battery: ");
            stringBuilder.append(battery);
            stringBuilder.append(")\n");
            return stringBuilder.toString();
        }
    }

    boolean enabled;
    /**
     * Each group is created once with the outer object. The references are not final, so a caller
     * may replace a group.
     */
    StatusInfo statusInfo = new StatusInfo();
    DeviceInfo deviceInfo = new DeviceInfo();
    DeviceImageInfo deviceImageInfo = new DeviceImageInfo();
    DiskSetInfo diskSetInfo = new DiskSetInfo();
    GSensorInfo gSensorInfo = new GSensorInfo();
    BlKeyInfo blKeyInfo = new BlKeyInfo();

    DeviceSettings() {
    }

    @Override
    public final String toString() {
        // Order: device, disk, G-sensor, image, status, key. Each part ends in a newline and the
        // next is joined after a space, so every line after the first starts with a space.
        return this.deviceInfo.toString() + " " + this.diskSetInfo.toString() + " " + this.gSensorInfo.toString() + " " + this.deviceImageInfo.toString() + " " + this.statusInfo.toString() + " " + this.blKeyInfo.toString();
    }
}
