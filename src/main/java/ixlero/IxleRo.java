/*
 * Builds SVG puzzle pictures from command-line options. main walks the arguments, setting static
 * display flags and filling the static grid (boxX, boxY, boxZ and sol) either from -string tokens
 * or from bracketed coordinate vectors. rebuildSol turns those vectors into the same token form
 * before readArgs parses them. readArgs sets the dimensions and allocates sol, so each later call
 * replaces the grid. After parsing, main hands the grid to PuzzleSVG and prints one of these: a
 * single SVG, one SVG per -no vector, a single part cut to its own box, or the grid with upper y
 * layers blanked.
 */
package ixlero;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IxleRo {

    static String title = "";
    static String Maintitle = "";
    static boolean is3D = false;
    static boolean axis = false;
    static boolean label = false;
    static String created = "";
    static StringBuffer solution = new StringBuffer();
    static boolean gray = false;
    static boolean part = false;
    /**
     * Shared by -part, where it indexes the part sequence, and -layer, where it is the first y
     * layer blanked; whichever option comes last on the command line wins.
     */
    static int partNbr = 0;
    static boolean layer = false;
    /**
     * Set by -no; it selects the branch in main that draws each collected vector separately.
     */
    static boolean noPart = false;
    static double scale = 1.0;
    static int ani = 0;
    static boolean noFatLines = false;

    static List<String> usedParts = new ArrayList<>();

    /**
     * Inverts the cell index i = x + boxX·y + boxX·boxY·z used throughout; e.g. in a 3×2×2 box, i
     * = 10 gives x = 1, y = 1, z = 1. These read the static dimensions, so they match sol only
     * while it holds the full grid.
     */
    static int getX(int i) {
        return i % boxX;
    }

    static int getY(int i) {
        return (i / boxX) % boxY;
    }

    static int getZ(int i) {
        return i / (boxX * boxY);
    }

    // Cuts the bounding box of one part out of the solution, formatted as readArgs input.
    private static String[] rebuildSingle(int part, int[] solOrig) {
        // Works on a copy so the caller's grid stays intact; every cell not holding part becomes
        // -1, the code readArgs gives to '_'.
        int[] sol = solOrig.clone();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sol.length; i++) {
            if (sol[i] != part){
                sol[i] = -1;
            }
        }
        int x = -1, y = -1, z = -1;
        // The 999 start values bound the box correctly while every coordinate stays below 999.
        int minX = 999, minY = 999, minZ = 999;
        int maxX = -1, maxY = -1, maxZ = -1;
        for (int i = 0; i < sol.length; i++) {
            if (sol[i] == part){
                x = getX(i);
                y = getY(i);
                z = getZ(i);
                if (x<minX) minX = x;
                if (x>maxX) maxX = x;
                if (y<minY) minY = y;
                if (y>maxY) maxY = y;
                if (z<minZ) minZ = z;
                if (z>maxZ) maxZ = z;
            }
        }
        // Emits the bounded cells in index order with x fastest, so the output is laid out again
        // as x + w·y + w·h·z for the smaller box.
        for (int i = 0; i < sol.length; i++) {
            x = getX(i);
            y = getY(i);
            z = getZ(i);
            if  ( x<minX || y<minY || z<minZ || x>maxX || y>maxY || z>maxZ) {
                continue;
            }
            sb.append(sol[i] + " ");
        }
        // Dimensions come first so that readArgs(result, -1) reads them at indices 0..2; e.g. part
        // 3 filling x = 1..2 of a 4×1×1 row yields "2 1 1 3 3".
        String solStr = "" + (maxX-minX+1) + " " + (maxY-minY+1) + " " + (maxZ-minZ+1) + " " + sb.toString();
        return solStr.split(" ");
    }

    /**
     * Prints the error and a help text whose defaults show the current flag values, so options
     * parsed before the error appear as set. It then ends the process with status 1, so no caller
     * continues after it.
     */
    public static void usage(String s) {
        System.out.println("Error:\n\t" + s + "\n\n");
        System.out.println("---------------------------------------------------------------------------------\n"
                + "Welcome to my puzzle svg creator\n" 
                + "---------------------------------------------------------------------------------");
        System.out.println("-string      maxX maxY maxZ      solutionString\n"
                + "                                 _ whole\n"
                + "                                 +,@ free position, not set\n"
                + "                                 1 2 3 4 ... positions set\n"
                + "-vector      vector              [x,y,z]\n"
                + "-pdef        vector              [x,y,z] puzzle definition\n"
                + "-3D                              show 3D puzzle                       default: " + is3D + "\n"
                + "-2D                              show 2D puzzle                       default: " + !is3D + "\n"
                + "-axis                            show axis x,y,z                      default: " + axis + "\n"
                + "-no          vector              not used puzzles\n"
                + "\n"
                + "-scale       <0.3 .. 10>         for smaller or bigger cubes,         default: " + scale + "\n"
                + "-ani         <0..9>              AnimationNbr, just try;              default: " + ani + "\n"
                + "-noFatLines                      hide fat lines for puzzle            default: " + noFatLines + "\n"
                + "-label                           add abc char on each side of box;    default: " + label + "\n"
                + "-gray                            create a gray box only;              default: " + gray + "\n"
                + "-title                           use this String on puzzle\n"
                + "-part        <nbr>               create multipe SVGs for all parts;   default: " + part + " \n"
                + "-layer       <nbr>               create multipe SVGs for all y layers default: " + layer + " \n"
                + "\n"
                + "e.g.: java -jar IxleRo.jar -vector [0,0,0][1,0,0][2,0,0][0,1,0]\n"
                + "      java -jar IxleRo.jar -scale 10 -string 5 1 1 0 _ 1 + 2\n"
        );
        System.exit(1);
    }
    static int boxX = 0;
    static int boxY = 0;
    static int boxZ = 0;
    /**
     * Cell values by index: part numbers from the input, -1 for '_', -2 for '+' or '@', and -3 for
     * any other non-numeric token.
     */
    static int[] sol = null;

    /**
     * Turns "[x,y,z][x,y,z]..." into the token string readArgs expects. The box is one past the
     * largest coordinate on each axis, listed cells get '0' and the rest '_'. A missing y or z
     * stays 0 from the array defaults.
     */
    public static String rebuildSol(String sol) {
        sol = sol.replaceAll("\\[", "");
        // Splitting on ']' drops the trailing empty piece, so n counts the tuples.
        String[] tup = sol.split("]");
        int n = tup.length;
        int[] X = new int[n];
        int[] Y = new int[n];
        int[] Z = new int[n];
        // maxY and maxZ start at 0, so the box is at least one cell deep on those axes even for
        // one-dimensional vectors.
        int maxX = -1, maxY = 0, maxZ = 0;
        for (int i = 0; i < n; i++) {
            String[] vec = tup[i].split(",");
            X[i] = Integer.valueOf(vec[0]);
            if (X[i] > maxX) {
                maxX = X[i];
            }
            if (vec.length > 1) {
                Y[i] = Integer.valueOf(vec[1]);
                if (Y[i] > maxY) {
                    maxY = Y[i];
                }
            }
            if (vec.length > 2) {
                Z[i] = Integer.valueOf(vec[2]);
                if (Z[i] > maxZ) {
                    maxZ = Z[i];
                }
            }
        }
        
        char label = '0';
        int boxX = maxX + 1;
        int boxY = maxY + 1;
        int boxZ = maxZ + 1;
        char[] c = new char[boxX * boxY * boxZ];
        for (int i = 0; i < boxX * boxY * boxZ; i++) {
            c[i] = '_';
        }
        for (int i = 0; i < n; i++) {
            // Example: [0,0,0][1,0,0][2,0,0][0,1,0] gives a 3×2×1 box, and the last vector maps to
            // 0 + 3·1 = 3, so the result is "3 2 1 0 0 0 0 _ _".
            int j = X[i] + (boxX * Y[i]) + (boxX * boxY * Z[i]);
            c[j] = label; 
        }
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < boxX * boxY * boxZ; i++) {
            s = s.append(" " + c[i]);
        }
        return boxX + " " + boxY + " " + boxZ + " " + s.toString().trim();
    }

    /**
     * Reads three dimensions after args[i], then exactly boxX·boxY·boxZ cell tokens that must run
     * to the end of args; a count mismatch exits through usage. Callers pass -1 for arrays that
     * begin with the dimensions. It returns the index of the last token read, so main's loop
     * resumes after it.
     */
    public static int readArgs(String[] args, int i) {
        i++;
        boxX = Integer.valueOf(args[i]);
        i++;
        boxY = Integer.valueOf(args[i]);
        i++;
        boxZ = Integer.valueOf(args[i]);
        int n = boxX * boxY * boxZ;
        // Here i points at boxZ, so the tokens left number length - i - 1; this is why -string
        // must be the final option.
        if (n != args.length - i - 1) {
            usage("number arguments wrong!\n Expect " + n + " values");
        }
        sol = new int[n];
        for (int ii = 0; ii < n; ii++) {
            i++;
            String s = args[i];
            // A token holding both '_' and '+' ends as -2 because the later test wins. Example:
            // -string 5 1 1 0 _ 1 + 2 gives sol = 0, -1, 1, -2, 2.
            if (s.contains("_")) {
                s = "-1";
            }
            if (s.contains("+") || s.contains("@")) {
                s = "-2";
            }
            try {
                sol[ii] = Integer.valueOf(s);
            } catch (NumberFormatException e) {
                sol[ii] = -3;
            }
        }
        return i;
    }

    public static void main(String args[]) throws IOException {
        List<String> noArgs = new ArrayList<>();  
        int task = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-string")) {
                task = 1;
                i = readArgs(args, i);
            } else if (args[i].equals("-vector") || args[i].equals("-pdef")) {
                task = 2;
                i++;
                // The vector string is parsed from index 0 of its own array, so the returned index
                // is ignored.
                String vargs = rebuildSol(args[i]);
                readArgs(vargs.split(" "), -1);
            } else if (args[i].equals("-no")) {
                noPart = true;
                task = 2;
                i++;
                // Only stored here; each vector is parsed and drawn after all options are read.
                noArgs.add( rebuildSol (args[i] ) ) ;
            } else if (args[i].equals("-scale")) {
                i++;
                scale = Double.valueOf(args[i]);
            } else if (args[i].equals("-ani")) {
                i++;
                ani = Integer.valueOf(args[i]);
            } else if (args[i].equals("-label")) {
                label = true;
            } else if (args[i].equals("-gray")) {
                gray = true;
            } else if (args[i].equals("-noFatLines")) {
                noFatLines = true;
            } else if (args[i].equals("-part")) {
                part = true;
                i++;
                partNbr = Integer.valueOf(args[i]);
            } else if (args[i].equals("-layer")) {
                i++;
                partNbr = Integer.valueOf(args[i]);
                layer = true;
            } else if (args[i].equals("-title")) {
                i++;
                title = args[i];
            } else if (args[i].equals("-3D")) {
                is3D = true;
            } else if (args[i].equals("-2D")) {
                is3D = false;
            } else if (args[i].equals("-axis")) {
                axis = true;
            } else {
                usage("unsupported argument = " + args[i]);
            }        
        }
        if (task != 1 && task != 2) {
            usage("missing -vector or -string ");
        } else {
            // A box with more than one cell on every axis forces 3D, overriding -2D.
            if (boxX>1 && boxY>1 && boxZ>1) {
                is3D = true;    
            }
            PuzzleSVG s = new PuzzleSVG(gray, label, scale, is3D);
            if(part) {
                int pMax = s.setupMaxPuzzle(sol);
                if (pMax>0) {
                    int[] origSol = sol.clone();
                    // save box dimensions
                    int x = boxX;
                    int y = boxY;
                    int z = boxZ;
                    s.setupMaxPuzzle(origSol);
                    s.box(x, y, z);
                    s.setupSeq(origSol);
                    // partNbr selects an entry of the PuzzleSVG's optPlaySeq; only an entry of at
                    // least 0 is drawn, and it also becomes the title.
                    int  pNbr = s.optPlaySeq[partNbr];
                    if (pNbr >= 0) {
                        title = pNbr + "";
                        // rebuildSingle has to run before readArgs, because getX, getY and getZ
                        // still need the full box dimensions.
                        String[] vargs = rebuildSingle(s.optPlaySeq[partNbr], origSol);
                        readArgs(vargs , -1);
                        String svg = s.getSVG(boxX, boxY, boxZ, sol, ani, title);
                        System.out.println(svg);
                        boxX = x;
                        boxY = y;
                        boxZ = z;
                    }
                }
            } else if (noPart) {
                // All -no vectors are drawn after setGray, one SVG each, and each readArgs call
                // replaces the grid.
                if (noArgs.size()>0) s.setGray();
                for (int i=0; i<noArgs.size(); i++) {
                    readArgs(noArgs.get(i).split(" "), - 1);
                    String svg = s.getSVG(boxX, boxY, boxZ, sol, ani, title);
                    System.out.println(svg);
                }
            } else if (layer) {
                // Marks every set cell in layers y >= partNbr as -2, the '+' free code, so only
                // the lower layers keep their parts; e.g. boxY = 3 with -layer 1 clears y = 1 and
                // 2.
                for (int x=0; x<boxX; x++){
                    for (int y=partNbr; y<boxY; y++) {
                        for (int z=0; z<boxZ; z++) {
                            int i = x + y*boxX + z*boxX*boxY;
                            if (sol[i]>=0) sol[i] = -2;
                        }
                    }
                }
                String svg = s.getSVG(boxX, boxY, boxZ, sol, ani, title);
                System.out.println(svg);
                
            } else {
                // Default case: one SVG of the grid as parsed.
                String svg = s.getSVG(boxX, boxY, boxZ, sol, ani, title);
                System.out.println(svg);
            }
        }

    }
}
