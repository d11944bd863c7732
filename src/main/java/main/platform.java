package main;

/**
 * Maps the running handset to a vendor tag, then looks up the key codes that vendor uses for the
 * soft, option, clear and back keys. Every getter returns 0 when it finds no code, including when
 * vendor is null. The exception is getClearKey, which falls back to -8 on any exception.
 */
public class platform
{
    /**
     *@return one of the following strings:
     *        <li>"NA" - Not Applicable
     *        <li>"nokia" - Nokia phone.
     *        <li>"siemens" - Siemens phone.
     *        <li>"motorola" - Motorola phone.
     *        <li>"samsung" - Samsung phone.
     *        <li>"SE" - Sony Ericsson phone.
     *        <li>"LG" - LG phone.
     */
    public static String detectPlatform()
    {
        String platformProperty = "";
        
        try
        {
            /* First: try to detect the platform which uses
             * specific property "microedition.platform",
             * it is used by Nokia, Sonyericsson,...
             */
            platformProperty = System.getProperty("microedition.platform");
            // If the property is absent, platformProperty is null and indexOf throws; the catch
            // below lets detection go on to the class probes instead of failing.
            if ((platformProperty.indexOf("Nokia") != -1))
            {
                return "nokia";
            }
            else if ((platformProperty.indexOf("SonyEricsson") != -1))
            {
                return "SE";
            }
        }
        catch (Throwable e) { }
        
        /* Second: try to detect the platform which uses 
         * specific class available in the firmware,
         * it is used by Samsung, Motorola and Siemens.
         */
        try
        {
            // Each probe returns on the first class that loads, so the probe order decides the
            // result when a device carries classes of more than one vendor. Class.forName throws
            // when the class is missing, which moves on to the next probe.
            Class.forName("com.samsung.util.Vibration");
            return "samsung";
        }
        catch (Throwable e) { }

        try
        {
            Class.forName("com.motorola.multimedia.Vibrator");
            return "motorola";
        }
        catch (Throwable e) { }
        
        try
        {
            Class.forName("com.motorola.graphics.j3d.Effect3D");
            return "motorola";
        }
        catch (Throwable e) { }
        
        try
        {
            Class.forName("com.motorola.multimedia.Lighting");
            return "motorola";
        }
        catch (Throwable e) { }
        
        try
        {
            Class.forName("com.motorola.multimedia.FunLight");
            return "motorola";
        }
        catch (Throwable e) { }

        /**
        * Motorola soft keys are recognized by their key names;
        * the next key code is only tried when the previous one is rejected.
        */
        try
        {
            // Only a thrown exception moves on to the next key code. A name that is returned but
            // lacks "SOFT" ends the probing without trying 21 or -20. These checks run before the
            // Siemens probe, so a device whose key name matches here is reported as "motorola".
            if (MainCanvas.getInstance().getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0)
                return "motorola";
        }
        catch (Throwable e)
        {
            try
            {
                if (MainCanvas.getInstance().getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
                    return "motorola";
            }
            catch (Throwable e1)
            {
                try
                {
                    if (MainCanvas.getInstance().getKeyName(-20).toUpperCase().indexOf("SOFT") >= 0)
                        return "motorola";
                }
                catch (Throwable e2) { }
            }
        }
        
        try
        {
            Class.forName("com.siemens.mp.io.File");
            return "siemens";
        }
        catch (Throwable e) { }
        
        /* Third: try to detect the platform which uses
         * specific class available in the firmware,
         * it is used by LG.
         */
        try
        {
            Class.forName("mmpp.media.MediaPlayer");
            return "LG";
        }
        catch (Throwable e) { }
        
        try
        {
            Class.forName("mmpp.phone.Phone");
            return "LG";
        }
        catch (Throwable e) { }
        
        try
        {
            Class.forName("mmpp.lang.MathFP");
            return "LG";
        }
        catch (Throwable e) { }
        
        try
        {
            Class.forName("mmpp.media.BackLight");
            return "LG";
        }
        catch (Throwable e) { }
        
        /* Otherwise, the platform has not detected yet */
        return "NA";
    }
    
    /**
     * Get the Left Soft Key code for specified platform.
     * @param vendor a platform string (corresponds with detectPlatform()'s return value)
     * @return the Left Soft Key code
     */
    public static int getLeftSoftKey(String vendor)
    {
        try
        {
            if (vendor.equals("nokia"))
            {
                return -6;
            }
            else if (vendor.equals("samsung"))
            {
                return -6;
            }
            else if (vendor.equals("siemens"))
            {
                // If getKeyName(-1) throws, the outer catch returns 0. A name with "SOFT" but
                // neither "1" nor "LEFT" also falls through to 0.
                String keyName = MainCanvas.getInstance().getKeyName(-1).toUpperCase();
                
                if (keyName.indexOf("SOFT") >= 0)
                {
                    if (keyName.indexOf("1") >= 0)
                    {
                        return -1;
                    }
                    else if (keyName.indexOf("LEFT") >= 0)
                    {
                        return -1;
                    }
                }
            }
            else if (vendor.equals("motorola"))
            {
                String left = "";
                String right = "";
                String option = "";
                
                try {
                    left = MainCanvas.getInstance().getKeyName(-21).toUpperCase();
                } catch (IllegalArgumentException ex) {}
                try {
                    right = MainCanvas.getInstance().getKeyName(21).toUpperCase();
                } catch (IllegalArgumentException ex) {}
                try {
                    option = MainCanvas.getInstance().getKeyName(-20).toUpperCase();
                } catch (IllegalArgumentException ex) {}
                
                // All three names are checked for "1" before any is checked for "LEFT", so a
                // numbered soft key wins over a named one. A lookup that throws anything other
                // than IllegalArgumentException leaves through the outer catch and yields 0.
                if ((left.indexOf("SOFT") >= 0) && (left.indexOf("1") >= 0))
                    return -21;
                if ((right.indexOf("SOFT") >= 0) && (right.indexOf("1") >= 0))
                    return 21;
                if ((option.indexOf("SOFT") >= 0) && (option.indexOf("1") >= 0))
                    return -20;
                    
                if ((left.indexOf("SOFT") >= 0) && (left.indexOf("LEFT") >= 0))
                    return -21;
                if ((right.indexOf("SOFT") >= 0) && (right.indexOf("LEFT") >= 0))
                    return 21;
                if ((option.indexOf("SOFT") >= 0) && (option.indexOf("LEFT") >= 0))
                    return -20;
            }
            else if (vendor.equals("SE"))
            {
                return -6;
            }
            else if (vendor.equals("NA"))
            {
                // Scans codes -125 through 125 and returns the first whose name holds "SOFT"
                // together with "1" or "LEFT", so negative codes win over positive ones. Zero is
                // stepped over. A failed lookup leaves keyName empty, and that code is skipped.
                for (int i = -125;i<=125;i++)
                {
                    if(i==0){i++;}
                    String keyName = "";
                    try
                    {
                        keyName = MainCanvas.getInstance().getKeyName(i).toUpperCase();
                    }
                    catch (Exception ex) {}
                    if(keyName.indexOf("SOFT") >=0)
                    {
                        if(keyName.indexOf("1") >=0)
                        {
                            return i;
                        }
                        else if(keyName.indexOf("LEFT") >=0)
                        {
                            return i;
                        }
                    }
                }
            }
        }
        catch (Throwable e) {}
        
        // 0 means no left soft key code was found.
        return 0;
    }
    
    /**
     * Get the Right Soft Key code for specified platform.
     * @param vendor a platform string (corresponds with detectPlatform()'s return value)
     * @return the Right Soft Key code
     */
    public static int getRightSoftKey(String vendor)
    {
        try
        {
            if (vendor.equals("nokia"))
            {
                return -7;
            }
            else if (vendor.equals("samsung"))
            {
                return -7;
            }
            else if (vendor.equals("siemens"))
            {
                String keyName = MainCanvas.getInstance().getKeyName(-4).toUpperCase();
                
                if (keyName.indexOf("SOFT") >= 0)
                {
                    if (keyName.indexOf("4") >= 0)
                    {
                        return -4;
                    }
                    else if (keyName.indexOf("RIGHT") >= 0)
                    {
                        return -4;
                    }
                }
            }
            else if (vendor.equals("motorola"))
            {
                String left = "";
                String right = "";
                String option = "";
                
                try {
                    left = MainCanvas.getInstance().getKeyName(21).toUpperCase();
                } catch (IllegalArgumentException ex) {}
                try {
                    right = MainCanvas.getInstance().getKeyName(-22).toUpperCase();
                } catch (IllegalArgumentException ex) {}
                try {
                    option = MainCanvas.getInstance().getKeyName(-22).toUpperCase();
                } catch (IllegalArgumentException ex) {}
                
                if ((right.indexOf("SOFT") >= 0) && (right.indexOf("2") >= 0))
                    return -22;
                if ((left.indexOf("SOFT") >= 0) && (left.indexOf("2") >= 0))
                    return -22;
                if ((option.indexOf("SOFT") >= 0) && (option.indexOf("2") >= 0))
                    return 22;
                    
                if ((right.indexOf("SOFT") >= 0) && (right.indexOf("RIGHT") >= 0))
                    return -21;
                if ((left.indexOf("SOFT") >= 0) && (left.indexOf("RIGHT") >= 0))
                    return 22;
                if ((option.indexOf("SOFT") >= 0) && (option.indexOf("RIGHT") >= 0))
                    return -22;
            }
            else if (vendor.equals("SE"))
            {
                return -7;
            }
            else if (vendor.equals("NA"))
            {
                // Same scan as for the left key, but matching "SOFT" with "2", "4" or "RIGHT"; a
                // name such as "SOFT 1" is never taken here.
                for (int i = -125;i<=125;i++)
                {
                    if(i==0){i++;}
                    String keyName = "";
                    try
                    {
                        keyName = MainCanvas.getInstance().getKeyName(i).toUpperCase();
                    }
                    catch (Exception ex) {}
                    if(keyName.indexOf("SOFT") >=0)
                    {
                        if(keyName.indexOf("2") >=0)
                        {
                            return i;
                        }
                        else if(keyName.indexOf("4") >=0)
                        {
                            return i;
                        }
                        else if(keyName.indexOf("RIGHT") >=0)
                        {
                            return i;
                        }
                    }
                }
            }
        }
        catch (Throwable e) {}
        return 0;
    }
    
    /**
     * Get the Option Key code for specified platform.
     * @param vendor a platform string (corresponds with detectPlatform()'s return value)
     * @return the Option Key code
     */
    public static int getOptionKey(String vendor)
    {
        try
        {
            if (vendor.equals("nokia"))
            {
                // The option key is reported only when key -5 is named as a soft key; Samsung and
                // Siemens have no option code here and get 0.
                String keyName = MainCanvas.getInstance().getKeyName(-5).toUpperCase();
                if (keyName.indexOf("SOFT") >= 0)
                {
                    return -5;
                }
            }
            else if (vendor.equals("samsung"))
            {
            }
            else if (vendor.equals("siemens"))
            {
            }
            else if (vendor.equals("motorola"))
            {
                String keyName = MainCanvas.getInstance().getKeyName(-23).toUpperCase();
                if (keyName.indexOf("SOFT") >= 0)
                    return -23;
            }
            else if (vendor.equals("SE"))
            {
                return -10;
            }
        }
        catch (Throwable e) {}
        return 0;
    }
    
    /**
     * Get the Clear Key code for specified platform.
     * @param vendor a platform string (corresponds with detectPlatform()'s return value)
     * @return the Clear Key code
     */
    public static int getClearKey(String vendor)
    {
        try
        {
            if (vendor.equals("nokia"))
            {
                // Nokia gets -8 whatever the key is named.
                String keyName = MainCanvas.getInstance().getKeyName(-8).toUpperCase();
                if (keyName.indexOf("CLEAR") >= 0)
                    return -8;
                else
                    return -8;
            }
            else if (vendor.equals("samsung"))
            {
                String keyName = MainCanvas.getInstance().getKeyName(-8).toUpperCase();
                if (keyName.indexOf("CLEAR") >= 0)
                    return -8;
            }
            else if (vendor.equals("siemens"))
            {
            }
            else if (vendor.equals("motorola"))
            {
            }
            else if (vendor.equals("SE"))
            {
                String keyName = MainCanvas.getInstance().getKeyName(-8).toUpperCase();
                if (keyName.indexOf("CLEAR") >= 0)
                    return -8;
                else if (keyName.indexOf("C") >= 0)
                    return -8;
                else
                    return -8;
            }
        }
        catch (Throwable e)
        {
            // Any failure, a null vendor included, yields -8 rather than 0.
            return -8;
        }
        return 0;
    }
    
    /**
     * Get the Back Key code for specified platform.
     * @param vendor a platform string (corresponds with detectPlatform()'s return value)
     * @return the Back Key code
     */
    public static int getBackKey(String vendor)
    {
        try
        {
            // Only "SE" has a back key code here; every other tag yields 0.
            if (vendor.equals("nokia"))
            {
            }
            else if (vendor.equals("samsung"))
            {
            }
            else if (vendor.equals("siemens"))
            {
            }
            else if (vendor.equals("motorola"))
            {
            }
            else if (vendor.equals("SE"))
            {
                return -11;
            }
        }
        catch (Throwable e) {}
        return 0;
    }
    
}
