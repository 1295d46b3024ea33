/*
 * Finds a responding neighbour in the kernel ARP table. The constructor only stores the context
 * and the Wi-Fi system service. The static scanArpTable reads /proc/net/arp line by line and
 * checks each entry with InetAddress.isReachable.
 */
package dalladex.lib;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

final class NetworkScanner {
    WifiManager wifiManager;
    Context context;

    NetworkScanner(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService("wifi");
    }

    // Fills result with IP, MAC and device of the first reachable ARP entry
    static boolean scanArpTable(String[] result) {
        boolean reachable = false;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                String[] columns = line.split(" +");
                // Splitting on runs of spaces puts the IP in column 0 and the MAC in column 3.
                // Rows whose fourth column is not six colon-separated pairs, such as the header,
                // are skipped.
                if (columns != null && columns.length >= 4 && columns[3].matches("..:..:..:..:..:..")) {
                    // Each matching entry overwrites result. If none answers within 300 ms, result
                    // holds the last entry tried and false is returned. The first entry that
                    // answers ends the scan with true.
                    boolean isReachable = InetAddress.getByName(columns[0]).isReachable(300);
                    result[0] = columns[0];
                    result[1] = columns[3];
                    result[2] = columns[5];
                    reachable = isReachable;
                    if (isReachable) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // the result found so far is returned
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
        return reachable;
    }
}
