/*
 * Singleton that reads CPU facts once at creation. From /proc/cpuinfo it takes the Features and
 * CPU architecture lines. From sysfs it takes the core set, as the intersection of the kernel's
 * present and possible lists, and each core's maximum frequency, sorted ascending. The CPU family
 * comes from a native call into the "cpufeatures" library, which the constructor loads last, so
 * the name and feature queries need an instance from getInstance. getCpuName builds a label from
 * the family plus a Neon or VFP suffix, isSupportDevice checks that label and the device ABIs, and
 * the frequency getters report grouped speeds or the highest one.
 */
package com.bratetix.sdk.media.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

public class CpuInfo {
    private static final String TAG = CpuInfo.class.getSimpleName();

    /**
     * Indexed by the value nativeGetCpuFamily returns, in the same order as the ANDROID_CPU_FAMILY
     * constants, 0 to 6.
     */
    private static final String[] mCpuFamily = { "Unknown", 
        "ARM", "X86", "MIPS",
        "ARM64", "X86_64", "MIPS64"
    };
    
    private static final int ANDROID_CPU_FAMILY_UNKNOWN = 0;
    private static final int ANDROID_CPU_FAMILY_ARM = 1;
    private static final int ANDROID_CPU_FAMILY_X86 = 2;
    private static final int ANDROID_CPU_FAMILY_MIPS = 3;
    private static final int ANDROID_CPU_FAMILY_ARM64 = 4;
    private static final int ANDROID_CPU_FAMILY_X86_64 = 5;
    private static final int ANDROID_CPU_FAMILY_MIPS64 = 6;

    /**
     * Frequencies read from cpuinfo_max_freq are in kHz, so 1000 kHz is 1 MHz and 1,000,000 kHz is
     * 1 GHz.
     */
    private static final int MHz = 1000;
    private static final int GHz = MHz * 1000;

    /**
     * Sorts the Integer frequencies in ascending numeric order.
     */
    private class FrequenceComparator implements Comparator {
        @Override()
        public int compare(Object object1, Object object2) {
            Integer i1 = (Integer) object1;
            Integer i2 = (Integer) object2;
            return i1.compareTo(i2);
        }  
    };
    
    /**
     * Created and read only inside the synchronized getInstance.
     */
    private static CpuInfo mInstance = null;
    
    /**
     * Raw text after "Features:", searched by substring in hasFeature.
     */
    private String mFeatures;
    private String mArchitecture;
    /**
     * Set on the first getCpuName call and reused afterwards.
     */
    private String mProcessor;
    private int mCpuCount;
    /**
     * Stays null when /proc/cpuinfo is missing or a read throws before the list is created.
     */
    private Vector<Integer> mFrequence;
    
    private native int nativeGetCpuFamily();
    
    /**
     * Turns a kernel CPU list into a bitmask, e.g. "0-3" gives 0xF and "0,2-3" gives 0xD.
     */
    private int cpulist_parse(String line) {
        int cpulist = 0;
        int start = 0;
        int end = 0;
        boolean have_start = false;
        boolean have_end = false;
        
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            
            switch (ch) {
            case ',':
                // A comma closes the current single CPU or range; a comma with no digits before it
                // adds nothing.
                if (have_start) {
                    if (have_end) {
                        for (int b = start; b <= end; b++)
                            cpulist = cpulist_set(cpulist, b);
                    } else {
                        cpulist = cpulist_set(cpulist, start);
                    }
                    have_start = have_end = false;
                    start = end = 0;
                }
                break;
            // From here on, digits build the range end instead of the start.
            case '-':                
                have_end = true;
                break;
            default:
                if (! have_end) {
                    // Any character other than ',' and '-' is taken as a decimal digit.
                    start = start * 10 + (ch - '0');
                    have_start = true;
                } else {
                    end = end * 10 + (ch - '0');
                }
                break;
            }
        }
        
        // The last token has no closing comma and is added here. A lone number sets start equal to
        // end, and an empty line leaves both at 0, setting bit 0.
        if (! have_end) end = start;
        for (int b = start; b <= end; b++)
            cpulist = cpulist_set(cpulist, b);

        return cpulist;
    }
    
    private int cpulist_set(int cpulist, int cpu) {
        return cpulist | (1 << cpu);
    }
    
    private CpuInfo() {
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Splits on ':', so "Features : fp asimd" gives key "Features" and value "fp
                    // asimd". A line without a colon throws at the second nextToken, which the
                    // inner catch absorbs; a blank line has no tokens and is skipped.
                    StringTokenizer st = new StringTokenizer(line, ":");
                    for (; st.hasMoreElements();) {
                        try {
                            String key = st.nextToken().trim();
                            String value = st.nextToken().trim();
                            // Each matching line overwrites the last, so the final one in the file
                            // wins.
                            if (key.equals("Features")) {
                                mFeatures = value;
                            }
                            else if (key.equals("CPU architecture")) {
                                mArchitecture = value;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                reader.close();
                
                reader = new BufferedReader(new FileReader(new File("/sys/devices/system/cpu/present")));
                String line = reader.readLine();
                int present = 0;
                if (line != null) {
                    present = cpulist_parse(line);
                }
                reader.close();
                
                reader = new BufferedReader(new FileReader(new File("/sys/devices/system/cpu/possible")));
                line = reader.readLine();
                int possible = 0;
                if (line != null) {
                    possible = cpulist_parse(line);
                }
                reader.close();
                
                // A CPU is kept only if both lists contain it; e.g. present 0-7 and possible 0-3
                // leave 0xF.
                int cpulist = present & possible;
                
                Vector<Integer> cpus = new Vector<Integer>();
                for (int b = 0; b < 32; b++) {
                    if ((cpulist & (1 << b)) > 0) {
                        cpus.add(new Integer(b));
                    }
                }
                
                // Number of set bits, e.g. 0xFF gives 8 cores.
                mCpuCount = Integer.bitCount(cpulist);
                
                mFrequence = new Vector<Integer>();
                for (int cpu : cpus) {
                    // A CPU whose file cannot be opened (an offline core) is left out; later CPUs
                    // and the sort still run.
                    try {
                        reader = new BufferedReader(new FileReader(new File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq")));
                    } catch (FileNotFoundException e) {
                        continue;
                    }
                    line = reader.readLine();
                    if (line != null) {
                        // A non-numeric value throws and ends the whole scan at the outer catch,
                        // so the remaining cores and the sort are skipped.
                        mFrequence.add(new Integer(Integer.parseInt(line)));
                    }
                    reader.close();
                }
                
                // Ascending order lets getFrequenceWithInt take the last element as the maximum
                // and lets getFrequence group equal speeds as neighbours.
                Collections.sort(mFrequence, new FrequenceComparator());
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Loaded whether or not the reads succeeded; if loading throws, no instance is stored and
        // the next getInstance tries again.
        System.loadLibrary("cpufeatures");
    }

    /**
     * Synchronized so concurrent first calls still build one instance.
     */
    public synchronized static CpuInfo getInstance() {
        if (mInstance == null) {
            Log.d(TAG, "getInstance Create");
            mInstance = new CpuInfo();
        }
        else {
            Log.d(TAG, "getInstance Already Created");
        }
        
        return mInstance;
    }
    
    public int getCpuCount() {
        return mCpuCount;
    }

    public String getCpuName() {
        if (mProcessor == null) {            
            // e.g. a native value of 4 gives "ARM64".
            mProcessor = mCpuFamily[nativeGetCpuFamily()];
        }
        
        String cpu = mProcessor;        
        // Neon takes precedence over VFP. Because hasFeature accepts these two only for family
        // ARM, labels such as "ARM64" never get a suffix.
        if (hasFeature("neon")) {
            cpu += " (Neon)";
        }
        else if (hasFeature("vfp")) {
            cpu += " (VFP)";
        }
        
        Log.d(TAG, "CPU : " + cpu);
        
        return cpu;
    }
    
    /**
     * Groups runs of equal formatted speeds. Sorted kHz values [1800000, 1800000, 2400000] give
     * "1.8GHz, 2Cores" and "2.4GHz, 1Core", and 800000 formats as "800MHz". Grouping compares the
     * formatted text, so 1800000 and 1804000 both count as "1.8GHz". An empty list yields the
     * single entry ", 0Core".
     */
    public Vector<String> getFrequence() {
        Vector<String> ret = new Vector<String>();
        String first = "";
        int core = 0;
        for(int freq : mFrequence) {
            String cur;
            if (freq >= GHz) {
                cur = String.format("%1.1fGHz", freq / (float)GHz);
            }
            else {
                cur = String.format("%dMHz", freq / MHz);
            }
            
            if (first.length() != 0) {
                if (! first.equals(cur)) { 
                    first += ", " + core + "Core";
                    if (core > 1) {
                        first += 's';
                    }
                    ret.add(first);
                    core = 0;

                    first = cur;
                }
            }
            else {
                first = cur;
            }

            core++;
        }

        first += ", " + core + "Core";
        if (core > 1) {
            first += 's';
        }
        ret.add(first);
        
        return ret;
    }
    
    /**
     * Highest maximum frequency in kHz, or 0 when no core's value was read.
     */
    public int getFrequenceWithInt() {        
        if (mFrequence.isEmpty()) {
            return 0;
        }
        
        return mFrequence.lastElement();
    }
    
    public boolean hasFeature(String feature) {
        if (feature == null || mFeatures == null) {
            return false;
        }

        if (feature.equals("neon") || feature.equals("vfp")) {
            if (nativeGetCpuFamily() != ANDROID_CPU_FAMILY_ARM) {
                return false;
            }
        }

        // Plain substring search, so "vfp" also matches a listed "vfpv3".
        return mFeatures.contains(feature);
    }

    /**
     * Cuts the lowercased name at its first space, so "arm (neon)" becomes "arm". x86, x86_64,
     * arm64 and arm pass this step, and above API 27 they only log. Any other family returns false
     * before the ABI check.
     */
    public boolean isSupportDevice(){
        String cpuName = getCpuName().toLowerCase();
        Log.d(TAG,"cpuName "+cpuName);
        if(cpuName.indexOf(' ') > 0) {
            cpuName = cpuName.substring(0, cpuName.indexOf(' '));
        }
        if(cpuName.compareTo("x86") == 0 ){
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                Log.e(TAG,"x86 device over 8.1");
            }
        }else if(cpuName.compareTo("x86_64") == 0 ){
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                Log.e(TAG,"x86_64 device over 8.1");
            }
        }else if(cpuName.compareTo("arm64") == 0 ){
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                Log.e(TAG,"arm64 device over 8.1");
            }
        }else if(cpuName.compareTo("arm") == 0 ){
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                Log.e(TAG,"arm device over 8.1");
            }
        }else{
            Log.e(TAG, "unsupported device:" + cpuName);
            return false;
        }


        // The string starts with the first ABI and then has all ABIs joined by commas; e.g.
        // ["arm64-v8a", "armeabi-v7a"] gives "arm64-v8aarm64-v8a,armeabi-v7a". Only the primary
        // ABI decides the startsWith test below.
        String abi = Build.SUPPORTED_ABIS[0];
        for(int i = 0; i < Build.SUPPORTED_ABIS.length; i++){
            abi += Build.SUPPORTED_ABIS[i];
            if(i < Build.SUPPORTED_ABIS.length-1){
                abi +=",";
            }
        }
        Log.d(TAG,"abi "+abi);
        if(abi.startsWith("arm64-v8a") || abi.startsWith("armeabi-v7a") || abi.startsWith("x86") || abi.startsWith("x86_64")){
        }else{
            Log.e(TAG,"unsupported abi:"+abi);
            return false;
        }


        return true;

    }

}
