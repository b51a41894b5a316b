/*
 * Runs an autopilot for an online sailing race, steered either by a waypoint file or by typed
 * commands. main sets GMT as the default time zone and installs a cookie store, builds the Gui,
 * and reads settings. It then loops until setRaceData logs on, which stores the token in init and
 * the boat URL, polar and debug file in static fields. In command mode commandDriver reads GUI
 * commands in a loop and either starts a steering thread (steerVMG or steerBoatThread) or sends
 * dashboard commands through DCFactory. Otherwise one steerBoatThread follows the loaded
 * waypoints. At the end main saves settings, waits for OK, closes the files and exits.
 */
package autoPilot;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;

/**
 * All state is static and shared by main, commandDriver and setRaceData. At most one steering
 * thread is kept in sbtr, and any command that starts a new one first interrupts the old one.
 */
public class AutoPilot
    {

    /*
     * AutoPilot can be driven by waypoints or by commands.
     */

    private static boolean steerBoat;
    /**
     * This flag and steerBoat record which kind of thread sbtr holds. Each is cleared by assigning
     * stopBoat's result, which is always false.
     */
    private static boolean steerVMG;
    /**
     * Set when setRaceData starts a boatData thread. Only the NP command stops that thread before
     * a new logon starts another.
     */
    private static boolean boatDataThread;
    /**
     * Loop condition for the logon retries in main and in the NP command.
     */
    private static boolean logonSuccess;
    /**
     * The single steering thread. It is reused for steerVMG and steerBoatThread runnables, so
     * stopping it needs no knowledge of which kind is running.
     */
    private static Thread sbtr;
    /**
     * Boat data thread started by setRaceData when init.boatData is set.
     */
    private static Thread bdt;
    private static Gui window;
    /**
     * Copied from init.token at the top of every command loop pass, so a token renewed by NP is
     * picked up by the next command.
     */
    private static String token;
    /**
     * Set by setRaceData from the race information of the race last logged on.
     */
    private static String boatURL;
    /**
     * A new connection is created on each logon attempt.
     */
    private static SOLConnection SOL;
    /**
     * Polar loaded from the race information. It is passed to the steering threads and to
     * performance loss calculations.
     */
    private static BoatPolar BP;
    private static currentBoatInfo boat;
    /**
     * Log file. It is created in main for waypoint mode or inside commandDriver for command mode,
     * and commandDriver copies its writer back here so main can close it.
     */
    private static FileWriter FW;
    /**
     * Debug file, created by setRaceData when init.debug is set and closed by main.
     */
    private static FileWriter debugFW;
    /**
     * Runnable behind bdt, kept so the boat data task stays referenced.
     */
    private static boatData bd;

    /**
     * Order matters: the global settings come first, then the races list, the Gui and settings.
     * After that come the logon retries, the chosen mode, saving settings, the final pause and
     * closing the files. The first argument, if any, is handed to init.readValues.
     */
    public static void main(final String[] args)
        {
        
        // Global set up

        final TimeZone tz = TimeZone.getTimeZone("GMT + 0");
        // TimeZone.getTimeZone falls back to GMT for an ID it cannot parse, so the default becomes
        // GMT either way. Dates printed by Date.toString then show GMT.
        TimeZone.setDefault(tz);
        // A process-wide CookieManager that accepts all cookies lets java.net URL connections keep
        // any session cookies the server sets between requests.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        final Initialise  init = new Initialise();

        // The window title uses the file or directory name this class was loaded from.
        final String title = new File(AutoPilot.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
        // The race list is fetched before any logon, so it can fill the Gui and the parameter
        // pause.
        final Collection<Race> races = SOLConnection.getRaces();
        
        //Initiate Graphical User Interface        
        final Gui window = new Gui("AutoPilot " + title, races);

        //Obtain initialisation values
        if (args.length > 0)
            {
            // Settings are read from the file named by the first command line argument.
            init.readValues(args[0], window);
            }
        else
            {
            init.readValues("", window);
            }

        // Log on to the selected race
        logonSuccess = false;
        // Each failed attempt shows the parameters again, so the user can correct the race,
        // username or password before the next try.
        while (!logonSuccess)
            {
            brP.pauseGUIparam(init, races, window);

            // Success also stores the token in init and sets boatURL, BP, FW and debugFW.
            logonSuccess = setRaceData(init, window);
            if (!logonSuccess)
                {
                window.addOutputLine("Could not log on as " + init.username  + " to race "+ init.race_id + ". Check race_id, username and password");
                }
            }

        //Check operating mode - Commands or waypoints
        if (init.commandDriven)
            {
            // boatURL, BP and debugFW are the static values setRaceData just set. FW is null here,
            // and commandDriver creates its own log file.
            commandDriver(init, boatURL, FW, BP, debugFW, window);
            }
        else
            {
            // In waypoint mode the log file is created here, after logon, because setRaceData
            // resets FW to null.
            if (init.logging)
                {
                //Create the log file
                FW = logFile.createLogFile(init, false);
                }

            //Load the waypoint file
            ArrayList<waypoints> wplist = loadWPFile(init, window);

            boolean wpLoaded = false;
            // An empty list means the chooser was cancelled, the file held no waypoints or the
            // user rejected the list. Nothing is steered then.
            if (wplist.size()>0)
                {
                wpLoaded = true;
                }       

            //Check that a waypoint file has been opened
            if (wpLoaded)
                {
                try
                    {
                    // Create and start the waypoint steering process thread. The token is the
                    // one setRaceData stored in init, as only the command loop copies it to token.
                    final steerBoatThread sbt = new steerBoatThread(init.token, init, boatURL, wplist, FW, debugFW, BP, window);
                    sbtr = new Thread(sbt);
                    sbtr.start();
                    steerBoat = true;
                    }
                catch (Exception e)
                    {
                    // A failure while creating the thread is only printed, and the run continues
                    // to its end.
                    e.printStackTrace();
                    }
                }
            }

        //Update initialisation values
        init.writeValues();

        // In waypoint mode the steering thread keeps running after this message. The pause below
        // is what keeps the program alive.
        final Date now = Calendar.getInstance().getTime();
        window.addOutputLine("\n" + now.toString() + " ... End of " + AutoPilot.class.getName());
        window.addCommandLine("Run complete. Press OK to finish.", false);
        // Blocks until the user presses OK. Only then are files closed and the JVM stopped, which
        // also ends any steering or boat data thread.
        brP.pauseGUI(window);

        // The files are closed only now, as a waypoint thread may still be writing to them.
        if (init.logging)
            {
            // close log file
            logFile.flushFile(FW);
            logFile.closeFile(FW);
            }
        if (init.debug)
            {
            logFile.flushFile(debugFW);
            logFile.closeFile(debugFW);
            }
        // System.exit ends every remaining thread, so steering threads that were only interrupted
        // do not keep the process alive.
        System.exit(0);
        }

    /**
     * The parameters FW, boatURL, BP and debugFW hide the static fields of the same names.
     * Assignments to them stay local until NP refreshes them or the loop ends and FW is copied
     * back.
     */
    private static void commandDriver(Initialise init, String boatURL, FileWriter FW, BoatPolar BP, FileWriter debugFW, Gui window)
        {
        //Set boat steering status
        steerBoat = false;
        steerVMG = false;
        boolean notDone = true;
        // Snapshot of the user's boatStats setting. WP turns init.boatStats off before starting a
        // waypoint thread, and every stop of a waypoint thread restores this value.
        final boolean boatStats = init.boatStats;
        // DClist is loaded here and replaced by DL, DR and DD.
        ArrayList<DCFactory> DClist = DCFactory.loadDCArray(init.token, window);

        if (init.logging)
            {
            //Create the log file
            FW = logFile.createLogFile(init, false);
            }

        // Runs until X clears notDone. A continue in a case skips straight to showing the menu
        // again.
        while (notDone)
            {
            // Command Loop

            final String commandAreaData = "WP - Use the waypoint file  MU,<P/S> - Max VMG to windward         MD,<P,S> - Max VMG downwind" + "\n" +
                    "TM - Tack now to Max VMG    CC,<brg> - Change to bearing           TT,<twa> - Change to TWA" + "\n" +
                    "GM - Gybe now to Max VMG    CP,<brg> - Change to brg with min PL   TP,<twa> - Change to TWA with min PL" + "\n" +
                    "DL - Load DC file and set   DD - Delete all DC's                   PS - Stop waypoint/TWA processing" + "\n" +
                    "<+->M,<lat>,<lon> - Navigate towards that mark                     X - Exit normally";

            // The menu is shown again before every command. DR, NP and RP are accepted though the
            // menu does not list them.
            window.addCommandLine(commandAreaData, false);

            final String command = brP.pauseGUI(window);
            // Parameters are comma separated. For example "CC,45" gives params {"CC", "45"}, and
            // an empty entry gives params[0] equal to "", which falls to default.
            final String[] params = command.split(",");
            window.addOutputLine("Processing : " + command + " with " + params.length + " arguments");
            token = init.token;

            // Command codes are case-insensitive. A value that is not a number ends only this
            // command.
            try
                {
            // Codes are upper-cased, so "mu,p" is handled as MU with port.
            switch (params[0].toUpperCase())
                {
                case "MU":
                    {
                    //Max up to wind using perf polar
                    boolean port = false;
                    // With no side given, the current tack is kept, as decided by checkTack from
                    // the sign of the TWA.
                    if (params.length < 2)
                        {
                        port = checkTack(boatURL, token, window);
                        }
                    else
                        {
                        // matches needs the whole string to be P. "P" or "p" selects port, and
                        // anything else, including "S" or "PORT", selects starboard.
                        if (params[1].toUpperCase().matches("P"))
                            {
                            port = true;
                            }
                        }
                    // The old thread is interrupted before the new one starts, so two threads
                    // never steer the same boat at once.
                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        // Restores boatStats, because a waypoint thread may have been started by
                        // WP with it switched off.
                        init.boatStats = boatStats;
                        }

                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    // The fifth argument is true here and in TM and false in MD and GM.
                    steerVMG svmg = new steerVMG(token, init, boatURL, port, true, FW, debugFW, BP, window);
                    sbtr = new Thread(svmg);
                    sbtr.start();
                    steerVMG = true;
                    break;
                    }

                case "MD":
                    {
                    //Max vmg downwind using perf polar
                    boolean port = false;
                    if (params.length < 2)
                        {
                        // As in MU, a missing side keeps the current tack.
                        port = checkTack(boatURL, token, window);
                        }
                    else
                        {
                        if (params[1].toUpperCase().matches("P"))
                            {
                            port = true;
                            }
                        }

                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    steerVMG svmg = new steerVMG(token, init, boatURL, port, false, FW, debugFW, BP, window);
                    sbtr = new Thread(svmg);
                    sbtr.start();
                    steerVMG = true;
                    break;
                    }

                // Selects the opposite of the current tack. For example a TWA of -40 (port in
                // checkTack) gives port false, so steering switches to starboard.
                case "GM":
                    {
                    //Gybe to max VMG
                    final Date now = Calendar.getInstance().getTime();
                    // Epoch time in seconds, as getBoatInfo is given here and in checkTack and
                    // setCommandPL.
                    final double timeStamp = now.getTime()/1000.0;
                    final currentBoatInfo boat = new currentBoatInfo();
                    boat.getBoatInfo(boatURL, timeStamp, token);
                    boolean port;
                    if (boat.twa<0)
                        {
                        port = false;
                        }
                    else
                        {
                        port = true;
                        }

                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    steerVMG svmg = new steerVMG(token, init, boatURL, port, false, FW, debugFW, BP, window);
                    sbtr = new Thread(svmg);
                    sbtr.start();
                    steerVMG = true;
                    break;
                    }

                // Same tack choice as GM: a negative TWA selects starboard and any other selects
                // port, but upwind mode is passed.
                case "TM":
                    {
                    //Tack to max up to wind using perf polar
                    final Date now = Calendar.getInstance().getTime();
                    final double timeStamp = now.getTime()/1000.0;
                    final currentBoatInfo boat = new currentBoatInfo();
                    boat.getBoatInfo(boatURL, timeStamp, token);
                    boolean port;
                    if (boat.twa<0)
                        {
                        port = false;
                        }
                    else
                        {
                        port = true;
                        }

                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    steerVMG svmg = new steerVMG(token, init, boatURL, port, true, FW, debugFW, BP, window);
                    sbtr = new Thread(svmg);
                    sbtr.start();
                    steerVMG= true;
                    break;
                    }

                // Any steering thread is stopped first so it cannot override the fixed bearing.
                case "CC":
                    {
                    //Change course to specified bearing
                    if (params.length<2)
                        {
                        window.addOutputLine("CC command invalid. Missing paramater");
                        // Goes to the next loop pass without stopping anything.
                        continue;
                        }

                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    // setCommand converts the degree value to radians and sends it as one
                    // undelayed dashboard command.
                    setCommand(params[1], "cc", token, window);
                    break;
                    }

                case "TT":
                    {
                    //Change to target twa
                    if (params.length<2)
                        {
                        window.addOutputLine("TT command invalid. Missing paramater");
                        continue;
                        }

                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    setCommand(params[1], "twa", token, window);
                    break;
                    }

                // Sets a new bearing through setCommandPL, which may add performance loss commands
                // before the final course command.
                case "CP":
                    {
                    // Change course to brg with performance loss 
                    if (params.length<2)
                        {
                        window.addOutputLine("CP command invalid. Missing paramater");
                        continue;
                        }

                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    setCommandPL(boatURL, params[1], "cc", token, init, BP, debugFW, window);
                    break;
                    }

                case "TP":
                    {
                    // Change twa with performance loss 
                    if (params.length<2)
                        {
                        window.addOutputLine("TP command invalid. Missing paramater");
                        continue;
                        }

                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }

                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    // Parsing happens after the threads are stopped, so a non-numeric value still
                    // stops steering before the handler reports it.
                    final double val = Double.parseDouble (params[1]);
                    // A TWA of zero is not sent. "TP,0" only stops any steering thread.
                    if (Math.abs(val)>0)
                        {
                        setCommandPL(boatURL, params[1], "twa", token, init, BP, debugFW, window);
                        }

                    break;
                    }

                // Builds a one-mark waypoint list and steers to it with a waypoint thread. A
                // positive twaSign marks starboard tack.
                case "+M":
                    {
                    //Navigate to the mark using its coordinates on starboard tack
                    if (params.length < 3)
                        {
                        window.addOutputLine("+M command invalid. Missing paramaters");
                        continue;
                        }

                    waypoints wp = new waypoints();
                    wp.name = "Auto Mark STB";                
                    // The coordinates are parsed before any thread is stopped, so a bad number
                    // leaves the current steering running.
                    wp.lat = Double.parseDouble (params[1]);
                    wp.lon = Double.parseDouble (params[2]);                
                    wp.passed = false;
                    wp.maxVMG = true;
                    wp.twaSign = 1;   //Stbd Tack               

                    ArrayList<waypoints> wplist = new ArrayList<waypoints>();
                    wplist.add(wp);                

                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    // Create and start the waypoint steering process thread
                    final steerBoatThread sbt = new steerBoatThread(token, init, boatURL, wplist, FW, debugFW, BP, window);
                    sbtr = new Thread(sbt);
                    sbtr.start();
                    steerBoat = true;

                    break;
                    }

                // Same as +M, but twaSign -1 requests port tack.
                case "-M":
                    {
                    //Navigate to the mark using its coordinates on port tack
                    if (params.length < 3)
                        {
                        window.addOutputLine("-M command invalid. Missing paramaters");
                        continue;
                        }

                    waypoints wp = new waypoints();
                    wp.name = "Auto Mark Port";                
                    wp.lat = Double.parseDouble (params[1]);
                    wp.lon = Double.parseDouble (params[2]);                
                    wp.passed = false;
                    wp.maxVMG = true;
                    wp.twaSign = -1;   //Port Tack               

                    ArrayList<waypoints> wplist = new ArrayList<waypoints>();
                    wplist.add(wp);                

                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }                    
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    // Create and start the waypoint steering process thread
                    final steerBoatThread sbt = new steerBoatThread(token, init, boatURL, wplist, FW, debugFW, BP, window);
                    sbtr = new Thread(sbt);
                    sbtr.start();
                    steerBoat = true;

                    break;
                    }

                // Interrupts whichever steering thread runs. The boat then holds whatever command
                // was last sent.
                case "PS":
                    {
                    //Stop processing
                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    window.addOutputLine("Processing threads stopped");
                    break;
                    }

                // The old steering thread is stopped only when the new list holds waypoints. If
                // the file was cancelled, empty or rejected, the current steering continues.
                case "WP":
                    {
                    // Load new waypoint file
                    boolean wpLoaded = false;
                    ArrayList<waypoints> wplist = loadWPFile(init, window);
                    if (wplist.size()>0)
                        {
                        wpLoaded = true;
                        }      

                    //Check that a waypoint file has been opened
                    if (wpLoaded)
                        {
                        if (steerBoat)
                            {
                            steerBoat = stopBoat(sbtr, window);
                            init.boatStats = boatStats;
                            }
                        if (steerVMG)
                            {
                            steerVMG = stopBoat(sbtr, window);
                            }

                        // Disable boat stats before starting 
                        init.boatStats = false;

                        // Create and start the waypoint steering process thread
                        final steerBoatThread sbt = new steerBoatThread(token, init, boatURL, wplist, FW, debugFW, BP, window);
                        // boatStats stays off while this waypoint thread runs, until a later stop
                        // restores the snapshot.
                        sbtr = new Thread(sbt);
                        sbtr.start();
                        steerBoat = true;
                        }
                    else
                        {
                        window.addOutputLine("No waypoints loaded. Nothing done");
                        }
                    }
                    break;

                // window.DCbuttonPressed decides whether the list comes from the Gui text area or
                // from a file.
                case "DL":
                    {
                    //Load and set a dashboard commands list from file or from the
                    //GUI Command text box depending on the source

                    //  1) Load DC's from file or GUI Command text area
                    //  2) Delete the current dashboard commands
                    //  3) Convert DC's to hours from now
                    //  4) Set the dashboard commands

                    if (window.DCbuttonPressed)
                        {
                        DClist = DCFactory.loadDCTextArea(window);
                        }
                    else
                        {
                        DClist = DCFactory.loadDC(window);
                        }
                    // If the current list cannot be read, the case ends before anything is deleted
                    // or set.
                    Document DCdoc = DCFactory.getDCList(token);
                    if (DCdoc == null)
                        {
                        window.addOutputLine("Could not read the delay commands");
                        break;
                        }
                    // Ids of the server's current cmd elements, used to delete them all.
                    final String[] currentDC = SOLConnection.getElementList(DCdoc, "cmd", "id");    
                    if (currentDC.length > 0)
                        {
                        // A failed delete is only printed, and the new commands are still sent.
                        try
                            {
                            DCFactory.deleteDClist(token, currentDC, window);
                            window.addOutputLine("DC delete complete");
                            }
                        catch (Exception e)
                            {
                            e.printStackTrace();
                            }
                        }

                    // One-element arrays, so each dashboard command is sent in its own setDCList
                    // call with a count of 1.
                    final double[] DCvalue = new double[1];
                    final double[] DCdelay = new double[1];
                    final long[] DCsleepTime = new long[1];
                    final String[] DCcommand = new String[1];
                    Date now = Calendar.getInstance().getTime();

                    for (int i=0; i<DClist.size(); i++)
                        {
                        DCFactory dc = DClist.get(i);

                        // The time is read again on each pass, so time spent on earlier requests
                        // is counted in the delay.
                        now = Calendar.getInstance().getTime();
                        double timeNow = now.getTime();
                        // dc.timeStamp is taken as epoch milliseconds and the delay is in hours.
                        // For example, a command 7,200,000 ms ahead gives 7,200,000 / 3,600,000 =
                        // 2.0, and a past time gives a negative delay.
                        DCdelay[0] = (dc.timeStamp-timeNow)/(1000*60*60);

                        DCcommand[0] = dc.command;
                        DCvalue[0] = dc.value;
                        DCsleepTime[0] = 0;

                        try
                            {
                            // The value is sent as stored in dc, without the degree-to-radian
                            // conversion that setCommand applies.
                            DCFactory.setDCList(token, DCcommand, DCvalue, DCdelay, 1, DCsleepTime, window);
                            } 
                        catch (Exception e)
                            {
                            e.printStackTrace();
                            }
                        }

                    //Reload the dashboard commands from the SOL API to
                    //confirm that the list has been set successfully
                    DClist = DCFactory.loadDCArray(token, window);
                    break;
                    }

                // Only refreshes DClist from the server.
                case "DR":
                    {
                    //Reload dashboard commands
                    DClist = DCFactory.loadDCArray(token, window);
                    break;
                    }

                // Deletes every command the server lists, then reloads DClist to show the result.
                case "DD":
                    {
                    //Delete all dashboard commands
                    Document DCdoc = DCFactory.getDCList(token);
                    if (DCdoc == null)
                        {
                        window.addOutputLine("Could not read the delay commands");
                        break;
                        }
                    final String[] currentDC = SOLConnection.getElementList(DCdoc, "cmd", "id");    
                    if (currentDC.length > 0)
                        {
                        try
                            {
                            DCFactory.deleteDClist(token, currentDC, window);
                            }
                        catch (Exception e)
                            {
                            e.printStackTrace();
                            window.addOutputLine("DC delete failed : " + e);
                            // On failure the reload and completion message are skipped.
                            break;
                            }
                        }

                    DClist = DCFactory.loadDCArray(token, window);
                    window.addOutputLine("DC delete complete");
                    break;
                    }

                // The loop ends after this pass, and commandDriver returns to main, which saves
                // settings and waits for OK.
                case "X":
                    {
                    //Exit logic
                    notDone = false;
                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }

                    break;
                    }

                // The boat data thread is stopped too, because setRaceData starts a new one for
                // the new race.
                case "NP":
                    {
                    //Logon another race
                    if (steerBoat)
                        {
                        steerBoat = stopBoat(sbtr, window);
                        init.boatStats = boatStats;
                        }
                    if (steerVMG)
                        {
                        steerVMG = stopBoat(sbtr, window);
                        }
                    if (boatDataThread)
                        {
                        boatDataThread = stopBoat(bdt, window);
                        }

                    logonSuccess = false;
                    while (!logonSuccess)
                        {
                        // Unlike main, which uses pauseGUIparam with the race list, this uses
                        // guiParamChange to edit the values.
                        brP.guiParamChange(init, window);

                        logonSuccess = setRaceData(init, window);
                        if (!logonSuccess)
                            {
                            window.addOutputLine("Could not log on as " + init.username  + " to race "+ init.race_id + ". Check race_id, username and password");
                            }
                        }
                    // setRaceData stored the new race's boat URL, polar and debug file in the
                    // static fields, which this method's parameters hide.
                    boatURL = AutoPilot.boatURL;
                    BP = AutoPilot.BP;
                    // The local FW is left as it is, so logging goes on to the file opened at the
                    // start. Copying FW back after the loop restores the static field that
                    // setRaceData set to null.
                    debugFW = AutoPilot.debugFW;

                    // Update initialisation file if any values have changed                
                    init.writeValues();
                    break;
                    }

                // Lets the user edit parameters without logging on again. The new values take
                // effect only where later code reads init.
                case "RP":
                    {
                    //Reselect parameters
                    brP.guiParamChange(init, window);
                    break;
                    }

                default:
                    // Unknown codes, including an empty entry, are reported and the loop
                    // continues.
                    window.addOutputLine(params[0] + " not recognised. Ignored");

                }
                }
            catch (final NumberFormatException e)
                {
                // Catches parse errors from TP, +M and -M and from setCommand and setCommandPL,
                // which parse the value themselves. Only the current command is abandoned.
                window.addOutputLine(params[0] + " command invalid. " + e.getMessage());
                }
            }
        // main closes the log file
        AutoPilot.FW = FW;

        }

    /**
     * Returns true whenever a token other than "error" is received. If the race information is
     * null, the logon still counts as done but the boat URL, polar and files are not updated.
     */
    private static boolean setRaceData(final Initialise init, final Gui window)
        {
        SOL = new SOLConnection();
        // The title is set before logging on, so it shows the race being attempted even if the
        // logon fails.
        window.frame.setTitle("AutoPilot " + " Boat: " + init.username + "   Race: " + init.race_name + "   Race ID: " + init.race_id);

        //Log on and receive the token
        final String token = SOL.getSOLToken(init, window);
        if (token != "error")
            {
            // The token lives in init. The command loop and the waypoint thread created in main
            // both take it from there.
            init.token = token;

            //Receive race information
            final Document raceInfo = SOL.getRaceInfo(init, window);

            if (raceInfo!=null)
                {
                // The counts of spline TWA and TWS elements size the polar table that loadPolar
                // fills.
                final int nTWA = SOL.getNumElements(raceInfo,"twa_splined");
                final int nTWS = SOL.getNumElements(raceInfo,"tws_splined");

                BP = new BoatPolar();
                BP.loadPolar(raceInfo, nTWA, nTWS, window);

                boatURL = SOL.getBoatURL(raceInfo);               

                // Clearing both writers means a new logon never reuses old ones. The callers
                // create the log file after a successful logon.
                FW = null;
                debugFW = null;
                if (init.debug)
                    {
                    //Create the debug file
                    debugFW = logFile.createLogFile(init, true);
                    }

                // A boat data thread is started on every logon with boatData set, so NP stops the
                // previous one first.
                if (init.boatData)
                    {
                    bd = new boatData(boatURL, init, BP, window);
                    bdt = new Thread(bd);
                    bdt.start();
                    boatDataThread = true;
                    }
                }
            return true;
            }
        else
            {
            return false;
            }
        }

    /**
     * A negative TWA means port. For example a TWA of -0.7 returns true and reports "Staying on
     * port", and a TWA of 0 or more keeps starboard.
     */
    private static boolean checkTack(String boatURL, String token, Gui window)
        {
        boolean port = false;
        double timeStamp = 0;
        final currentBoatInfo boat = new currentBoatInfo();
        final Date now = Calendar.getInstance().getTime();
        timeStamp = now.getTime()/1000.0;
        boat.getBoatInfo(boatURL, timeStamp, token);
        String tack = "starboard";
        if (boat.twa<0)
            {
            port = true;
            tack = "port";
            }

        window.addOutputLine("No P or S parameter provided. Staying on " + tack);

        return port;
        }


    private static void setCommandPL(String boatURL, String val, String type, String token, Initialise init, BoatPolar bp, FileWriter debugFW, Gui window)
        {
        // Two slots are the most perfLoss may fill. It returns how many commands it set, which is
        // 0 when performance loss is off.
        double[] value = new double[2];
        double[] delay = new double[2];
        String[] command = new String[2];
        long[] DCsleepTime = new long[2];

        //  Get the current boat info and calculate the required twa based
        // on the input brg or twa for performance loss calculation.
        Date now = Calendar.getInstance().getTime();
        double timeStamp = now.getTime()/1000.0;
        int numCommands = 0;
        final currentBoatInfo boat = new currentBoatInfo();
        boat.getBoatInfo(boatURL, timeStamp, token);

        double newBearing = 0;
        // The input is in degrees and is sent in radians. For example "90" becomes about 1.5708.
        value[0] = Math.toRadians(Double.parseDouble(val));
        if (type.matches("cc"))
            {
            newBearing =  value[0];
            }
        else
            {
            // In twa mode the target bearing is TWD minus TWA, raised by 2π if negative. For
            // example TWD 0.5 with TWA 1.0 gives -0.5, then 5.783.
            newBearing =  boat.twd - value[0];
            if (newBearing<Math.toRadians(0))
                {
                newBearing = newBearing + Math.toRadians(360);
                }
            }

        window.addOutputLine("Using performance loss for change of course " + type + " " + val);
        // Without usePerformanceLoss, numCommands stays 0, so only the final command below takes
        // effect.
        if (init.usePerformanceLoss)
            { 
            numCommands = bp.perfLoss(boatURL, token, command, value, delay, newBearing, init, debugFW, init.debug, window);
            }

        // A first value of 0.1 degrees adds the recovery time as a wait after the first command
        if (value[0] == Math.toRadians(0.1)) 
            {
            // recoveryTime times 1000 becomes the wait after the first command. The test is exact
            // double equality, so only a first value of exactly 0.1 degrees in radians triggers
            // it.
            DCsleepTime[0] = (init.recoveryTime*1000);
            }

        try
            {
            // Sends the performance loss commands first, then reuses slot 0 for the requested
            // course or TWA with no delay and no wait.
            DCFactory.setDCList(token, command, value, delay, numCommands, DCsleepTime, window);
            command[0] = type;
            value[0] = Math.toRadians(Double.parseDouble(val));
            delay[0] = 0;
            DCsleepTime[0] = 0;
            DCFactory.setDCList(token, command, value, delay, 1, DCsleepTime, window);
            } catch (Exception e1)
            {
            e1.printStackTrace();
            }
        }

    /**
     * Returns an empty list when the chooser is cancelled in command mode, the file has no
     * waypoints or the user rejects the list. In waypoint mode a cancelled chooser ends the
     * program.
     */
    private static ArrayList<waypoints> loadWPFile(Initialise init, Gui window)
        {
        // Get the waypoint file name from the Initialise data or a selected file
        boolean wpLoaded = false;
        String inFileName = null;
        ArrayList<waypoints> wplist = new ArrayList<waypoints>();
        if (init.chooseFile)
            {
            // The stored waypoint file name is offered as the default choice.
            final File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select a waypoint file", "Waypoint Files", new String[] {"wpt"}, init.wayPointFile);
            if (selectedFile == null)
                {
                if (init.commandDriven)
                    {
                    wpLoaded = false;
                    }
                else
                    {
                    // Without commands there is nothing left to do, so the program exits without
                    // saving settings or closing files.
                    System.exit(0);
                    }
                }
            else
                {
                inFileName = selectedFile.getAbsolutePath();
                // Only the file name is stored for later runs, while the full path is used to load
                // the file now.
                init.wayPointFile = selectedFile.getName();
                wpLoaded = true;
                }
            }
        else
            {
            inFileName = init.wayPointFile;
            wpLoaded = true;
            }

        if (wpLoaded)
            {
            //Load the waypoint file
            wplist = waypoints.Load(inFileName, window);
            // Settings are saved as soon as a file has been loaded, so the chosen name persists
            // even if the list is rejected below.
            init.writeValues();

            if (wplist.size()==0)
                {
                window.addOutputLine("No waypoints loaded from waypoint file " + init.wayPointFile);
                wpLoaded = false;
                }
            }
        if (wpLoaded)
            {
            // The list is echoed so the user can check it before confirming.
            window.addOutputLine("Name,    LAT,   LON,  Rounded, TWA Sign, Use Max VMG");
            window.addOutputLine("====================================================");
            for (int i=0; i<wplist.size(); i++)
                {
                waypoints wp = wplist.get(i);
                window.addOutputLine(wp.name + ",  " + wp.lat + ",  " + wp.lon + ",  " + wp.passed + ",  " + wp.twaSign + ",  " + wp.maxVMG);
                }

            if (init.confirmWPlist)
                {
                final String commandAreaData = "Confirming Waypoint List" + "\n" + "OK to confirm, any key to cancel";
                window.addCommandLine(commandAreaData, false);
                final String command = brP.pauseGUI(window);

                // Only an empty entry (pressing OK) keeps the list. Any typed text clears it, so
                // the caller sees it as not loaded.
                if (!command.matches(""))
                    {
                    wplist.clear();
                    return wplist;
                    }
                return wplist;
                }
            return wplist;
            }
        // No waypoints loaded so the returned list is empty
        return wplist;
        }


    /**
     * Sends one dashboard command of the given type with no delay and no wait. The value is in
     * degrees and is converted to radians, so "CC,90" sends about 1.5708.
     */
    private static void setCommand(String params, String type, String token, Gui window)
        {
        final double[] value = new double[2];
        final double[] delay = new double[2];
        final String[] commands = new String[2];
        // Only index 0 is used, because the call passes a count of 1.
        final long[] DCsleepTime = new long[1];

        value[0] = Double.parseDouble (params);

        commands[0] = type;
        delay[0] = 0;
        value[0] = Math.toRadians(value[0]);
        DCsleepTime[0] = 0;
        try
            {
            DCFactory.setDCList(token, commands, value, delay, 1, DCsleepTime, window);
            } catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     * Only interrupts the thread and does not wait for it to finish, so a new steering thread may
     * start while the old one is still ending. Callers assign the false result to their flag.
     */
    private static boolean stopBoat(Thread sbtr, Gui window)
        {
        sbtr.interrupt();
        window.addOutputLine("Waypoint processing stopped");
        return false;
        }

    /**
     * Writes a semicolon-separated polar table: a header row of wind speeds, then one row per TWA
     * holding pT[i][j] for each speed. "%3f" uses six decimals, so 5.0 is written as 5.000000.
     */
    private static void WritePolar(final String outFileName, final double[][] pT, final double[] twa, final double[] tws_kts)
        {
        FileWriter fileout = null;
        try
            {
            fileout = new FileWriter(outFileName);
            } 
        catch (final IOException e)
            {
            System.out.println("Cannot Open File " + outFileName);
            e.printStackTrace();
            return;
            }
        final BufferedWriter bufferedWriter = new BufferedWriter(fileout);
        String lineContent = "TWA/TWS;";
        int j;
        // j runs from 1, so the header takes tws_kts[j - 1] to cover every speed.
        for (j = 1; j <= tws_kts.length; j++)
            {
            lineContent = lineContent + String.format("%3f", (tws_kts[j - 1])) + ";";
            }
        writeLine(bufferedWriter, lineContent);

        for (int i = 0; i < twa.length; i++)
            {
            lineContent = String.format("%3f",(twa[i])) + ";";
            for (j = 0; j < tws_kts.length; j++)
                {
                lineContent = lineContent + String.format("%3f", (pT[i][j])) + ";";
                }
            writeLine(bufferedWriter, lineContent);
            }
        closeFile(bufferedWriter, fileout);
        }

    private static void openFile(FileWriter FW, String FN)
        {
        try
            {
            FW = new FileWriter(FN);
            }
        catch (final IOException e)
            {
            System.out.println("Cannot Open File " + FN);
            e.printStackTrace();
            return;
            }
        }

    /**
     * Each line ends with "\n". A write error is printed and the caller continues.
     */
    private static void writeLine(BufferedWriter BW, String LineContent)
        {
        try
            {
            BW.write(LineContent + "\n");
            }
        catch (final IOException e1)
            {
            e1.printStackTrace();
            }
        }

    /**
     * Closing the BufferedWriter flushes it and closes the FileWriter under it. The second close
     * then has no further effect.
     */
    private static void closeFile(BufferedWriter BW, FileWriter FW)
        {
        try
            {
            BW.close();
            FW.close();
            }
        catch (final IOException e1)
            {
            e1.printStackTrace();
            }
        }
    }
