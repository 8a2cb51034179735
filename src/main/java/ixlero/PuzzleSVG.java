/*
 * Renders a grid of puzzle cells as an SVG document, drawing one shaded box per occupied cell and
 * colouring it by its piece number, in a 3D projection or a flat 2D view. getSVG drives the whole
 * build. It stores the grid size and title, collects the distinct piece numbers, writes the canvas
 * header, defines reusable symbols for the piece boxes, edge lines and optional axis arrows, and
 * then places one use element per cell. Cells come from a flat array indexed x + y*boxX +
 * z*boxX*boxY. Negative cells are skipped, except -2, which draws an outline-only box.
 */
package ixlero;

import java.io.IOException;
import java.util.stream.IntStream;

public class PuzzleSVG {
    int boxX, boxY ,boxZ; // Y is upside down
    /**
     * Count of distinct values in the last solution, negative ones included; it sizes optPlaySeq
     * and usedPuzzleChars.
     */
    int pMax=0;
    boolean useLabel=false;
    String title="";
    int part = -1; 
    boolean gray=false;
    
    /**
     * Common divisor for the projection steps below; with 5 the integer divisions give dxz=11,
     * dxx=20, dyy=20, dyx=2 and dyz=10 pixels.
     */
    int z=5;

    /**
     * One cell along x moves dxx right and dyx down; one cell along y moves dyy vertically; one
     * cell along z moves dxz sideways and dyz vertically.
     */
    int dxz =  55/z;
    int dxx = 100/z;
    int dyy = 100/z;
    int dyx =  10/z;
    int dyz =  50/z;
    /**
     * Piece numbers in reveal order, filled by setupSeq; a piece's 1-based position here is the
     * second at which the animations show it.
     */
    int[] optPlaySeq=null; // length of it =  pMax
    /**
     * Positive distinct values packed at the front; the remaining slots stay zero.
     */
    int[] usedPuzzleChars=null;
    /**
     * Scales the group of boxes; the axis group uses a quarter of it.
     */
    double scale=1.0;
    
    /**
     * Distinct cell values in order of first appearance; initBoxDef defines one box symbol for
     * each non-negative entry.
     */
    int[] unique=null;
    boolean is3D=false;

    /**
     * Field initialisers have already set the 3D steps before this body runs, so 2D mode only
     * zeroes them, which flattens the top and side faces to nothing.
     */
    public PuzzleSVG(boolean gray, boolean useLabel, double scale,boolean is3D){
        this.gray = gray;
        this.useLabel = useLabel;
        this.scale = scale;
        if (!is3D){
            dxz=0;
            dyx=0;
            dyz=0;
        }
        this.is3D=is3D;
    }
    /**
     * Takes effect at the next getSVG, because colours are picked in initBoxDef and the label
     * colour in initBox.
     */
    public void setGray(){
        this.gray=true;
    }
   
    
    /**
     * Returns 0 on null and leaves the fields unchanged. Example: sol [3,3,5,-1] gives unique
     * [3,5,-1], pMax 3, usedPuzzleChars [3,5,0] and an optPlaySeq of length 3.
     */
    public int setupMaxPuzzle(int[] sol){
        if (sol==null) return 0;
        unique = IntStream.of(sol).distinct().toArray();
        int p=0;
         pMax = unique.length;
         usedPuzzleChars = new int[pMax];
         for(int i=0; i < unique.length; i++){
             int c = unique[i];
             if ( c > 0){
                  usedPuzzleChars[p++]=c;
             }
         }  
        optPlaySeq = new int[pMax];
        return pMax;   
    }
    
    /**
     * Maps 0 to 9 to digits and 10 to 15 to 'A' to 'F'; hex only passes values in that range.
     */
    private String hex4Bit(int b4bit){
       if (b4bit < 10) return "" + b4bit;     
       return (char) (b4bit - 10 + 'A'  ) +""; 
    }
    /**
     * Two uppercase hex digits for a channel from 0 to 255, e.g. 200 gives 12 and 8, so "C8".
     */
    private String hex(int b){
        int b1 = b / 16;
        int b2 = b % 16;
        return hex4Bit(b1)+hex4Bit(b2);
    }
    /**
     * Returns the base colour plus three darker shades. A channel above 96 drops by 32 per step,
     * so it stays positive; a lower channel becomes 0 in every shade. Example: (255,158,0) gives
     * #FF9E00, #DF7E00, #BF5E00, #9F3E00.
     */
    private String[] getCol(int r, int g, int b){
       int d=32;
       int r1=0,r2=0,r3=0,
           g1=0,g2=0,g3=0,
           b1=0,b2=0,b3=0;
       if (r > 3*d) {r1=r-d; r2=r1-d; r3=r2-d;}
       if (g > 3*d) {g1=g-d; g2=g1-d; g3=g2-d;}        
       if (b > 3*d) {b1=b-d; b2=b1-d; b3=b2-d;}
       String[] col = new String[4];
       col[0]="#"+hex(r)+hex(g)+hex(b);
       col[1]="#"+hex(r1)+hex(g1)+hex(b1);
       col[2]="#"+hex(r2)+hex(g2)+hex(b2);
       col[3]="#"+hex(r3)+hex(g3)+hex(b3);
       return col;
       
    }
    
    /**
     * i selects the shade index. Label -2 ignores the colour and gives a gray outline with a
     * transparent fill. Both strings end with "/>", so callers write only the element's opening
     * part.
     */
    private String getCssCol(int i, int r, int g, int b, int label){
        String col[] =  getCol(r,g,b);
        if (label == -2){
           return "stroke=\"gray\" stroke-width=\".2\"  fill-opacity=\"0\" />\n";
        }
            return "style=\"fill:"+col[i]+";stroke-width:.2;stroke:black\" />\n";
    }
    
    private String getLineCss(int i, int x1, int y1, int x2, int y2){
       return "<symbol id=\"line_"+i+"\">"+ 
        "\t<line x1=\""+x1+"\" y1=\""+y1+"\" x2=\""+x2+"\" y2=\""+y2+"\" style=\"stroke-linecap:round;stroke:black;stroke-width:2\" />" +
        "\t</symbol>\n";
    } 
    /**
     * Arrow symbols named line_x, line_y and line_z use the arrowhead marker, which initBoxDef
     * always emits just before them.
     */
    private String getLineCssArrow(char c, int x1, int y1, int x2, int y2){
       return "<symbol id=\"line_"+c+"\">"+
        "\t<line x1=\""+x1+"\" y1=\""+y1+"\" x2=\""+x2+"\" y2=\""+y2+"\" style=\"stroke-linecap:round;stroke:black;stroke-width:2;marker-end:url(#arrowhead)\" />" +
        "\t</symbol>\n";
    } 
    private String arrowdef(){
        return "<defs>\n"+
"    <marker id=\"arrowhead\" markerWidth=\"10\" markerHeight=\"7\" \n"+
"    refX=\"0\" refY=\"3.5\" orient=\"auto\">\n"+
"      <polygon points=\"0 0, 10 3.5, 0 7\" />\n"+
"    </marker>\n"+
"</defs>\n\n";
    }
    /**
     * All three arrows start at one corner offset by (15,18). x runs right and slightly down, z
     * runs left and down, and y runs straight up.
     */
    private String axis(){
        StringBuilder returnStr = new StringBuilder("");
       int  offsetX=15, offsetY =18;

        returnStr.append(getLineCssArrow('x', offsetX + dxz + 1, offsetY + dyy + 1, offsetX + dxz+dxx +1, offsetY + dyy+dyx+1));
        returnStr.append(getLineCssArrow('z', offsetX + dxz + 1, offsetY + dyy + 1, offsetX        +1, offsetY + dyz+dyy+1));
        returnStr.append(getLineCssArrow('y', offsetX + dxz + 1, offsetY + dyy + 1, offsetX +dxz+1, offsetY +1));
        return returnStr.toString();
    }
    
    private String initLines(){
        StringBuilder returnStr = new StringBuilder("");
        returnStr.append(getLineCss(1, dxx + 1, dyx + dyz + 1, dxz + dxx + 1, dyx + 1));
        returnStr.append(getLineCss(2, dxz + dxx + 1, dyx + 1, dxz + dxx + 1, dyy + dyx + 1));
        returnStr.append(getLineCss(3, dxz + dxx + 1, dyy + dyx + 1, dxx + 1, dyy + dyz + dyx + 1));
        returnStr.append(getLineCss(4, dxx + 1, dyy + dyz + dyx + 1, dxx + 1, dyx + dyz + 1));
        returnStr.append(getLineCss(5, dxx + 1, dyx + dyz + 1, 1, dyz + 1));
        returnStr.append(getLineCss(6, 1, dyz + 1, 1, dyz + dyy + 1));
        returnStr.append(getLineCss(7, 1, dyz + dyy + 1, dxx + 1, dyy + dyz + dyx + 1));
        returnStr.append(getLineCss(8, 1, dyz + 1, dxz + 1, 1));
        returnStr.append(getLineCss(9, dxz + 1, 1, dxx + dxz + 1, dyx + 1));
        return returnStr.toString(); 
    }
    
    /**
     * Builds symbol box_label. In 3D it adds the right face (shade 1) and the top face (shade 2);
     * the front face (shade 2) is always drawn.
     */
    private String initBox(int r, int g, int b, int label){
         StringBuilder returnStr = new StringBuilder("");
        returnStr.append("<symbol id=\"box_"+label+"\">\n");
        if (is3D){
        returnStr.append("<path d=\"M"+(dxx + 1)+" "+(dyx + dyz + 1)+" L"+(dxz + dxx + 1)+" "+(dyx + 1)+" L"+(dxx + dxz + 1)+" "+(dyy + dyx + 1)+" L"+(dxx + 1)+" "+(dyy + dyz + dyx + 1)+" Z\" "); 
        returnStr.append(getCssCol(1, r,g,b, label));
        }
        returnStr.append("<path d=\"M"+(dxx + 1)+" "+(dyx + dyz + 1)+" L1 "+(dyz + 1)+" L1 "+(dyz + dyy + 1)+" L"+(dxx + 1)+" "+(dyy + dyz + dyx + 1)+" Z\" ");
        returnStr.append(getCssCol(2, r,g,b, label)); 
        if (is3D){
        returnStr.append("<path d=\"M"+(dxx + 1)+" "+(dyx + dyz + 1)+" L1 "+(dyz + 1)+" L"+(dxz + 1)+" "+(1)+" L"+( dxx + dxz + 1)+" "+(dyx + 1)+" Z\" "+ getCssCol(2,r,g,b, label) );
        }
        
        // Labels are written only for real pieces, never for the -2 outline box.
        if (label != -2 && useLabel) {
            double alpha, beta;
               // With dyy 20 this gives 16, then 8, and the rotated label uses 9.6px.
               int fsize = dyy*84/100;
               fsize = fsize/2;
               // With the default steps atan(10/11) is about 42.3 degrees, the same angle as the
               // fixed rotate(-42.3). In 2D, dxz and dyz are zero, so this is NaN, but only the 3D
               // texts use it.
               beta = -Math.toDegrees(Math.atan((dyz+0.0)/dxz));
              String col ="white";
              if (gray) col ="black";
              if (is3D)
               returnStr.append( 
                      " <text style=\"fill:"+col+"; font-size:"+ (fsize*1.2)+"px\" "+
                            "transform=\"rotate(-42.3) skewX("+beta+") translate("+( dxx*1.78)+","+(dyy*1.66)+")\" "+  
                            "text-anchor=\"middle\">"+label+"</text>\t"
                );
              // The front-face label leans by alpha, the slope of dyx over dxx (about 5.7 degrees
              // in 3D, 0 in 2D). In 3D it sits at translate(11,23); in 2D at (11,13).
              fsize = dyy/2;
              alpha = Math.toDegrees(Math.atan((dyx+0.0)/dxx));
              returnStr.append( 
                      " <text style=\"fill:"+col+"; font-size:"+ (fsize)+"px\" "+
                            "transform=\"skewY("+alpha+") translate("+( dxx*110/200)+","+(dyz+dyy/2+fsize/3)+")\" "+     
                            "text-anchor=\"middle\">"+label+"</text>\t"
                );
              
              // A third label for 3D only, at 7.2px, skewed along both slopes and stretched 1.6
              // times horizontally.
              fsize=dyy*6/10;
              fsize = fsize/2;
              beta = -Math.toDegrees(Math.atan((dyz+0.0)/dxz));
              if (is3D)
               returnStr.append( 
                      " <text style=\"fill:"+col+"; font-size:"+ (fsize*1.2)+"px\" "+
                            " transform=\"skewY("+alpha+") skewX("+beta+") scale(1.6,1) translate("+(dxz*1.2)+","+(dxz*0.7)+")\" "+  
                            "text-anchor=\"middle\">"+label+"</text>\t"
                );

        }
        returnStr.append("</symbol>\n");
        return returnStr.toString();
    }
    /**
     * The canvas never gets smaller than one box. With 3D steps and scale 1 that is 34 by 35. A
     * 3x2x4 grid needs 107 by 89.
     */
    private String initSVG(){
        int minX = getWidth(1, 1) + 1;
        int minY = getHeight(1, 1, 1) + 1;
        int X  = (int) (getWidth(boxX, boxZ) *scale) + 1;
        int Y  = (int) (getHeight(boxX, boxY, boxZ) *scale) + 1;
        if (X < minX) X = minX;
        if (Y < minY) Y = minY;
       
        // The static axis flag adds a 10px margin on each axis.
        if (IxleRo.axis){
            X = X + 10;
            Y = Y + 10;
        }
        
        String titleText="";
        // A title adds 30px at the bottom and is centred 15px above the new lower edge.
        if (title.length()> 0){
            Y = Y + 30;
            titleText = "<text style=\"fill:black; font-size:12px\" x=\""+X/2+"\" y=\""+(Y-15)+"\" text-anchor=\"middle\">"+title+"</text>\n";
        }       
         return  "<svg version=\"1.1\"\n"+
                 " xmlns=\"http://www.w3.org/2000/svg\"\n"+
                 " xmlns:xlink=\"http://www.w3.org/1999/xlink\" \n"+
                 " width=\""+X+"px\" height=\""+Y+"px\"\n>\n"+titleText;
    }
    
    /**
     * Emits the outline box first, then the arrows and axis when enabled, then the edge lines,
     * then one box per non-negative piece number.
     */
    private String initBoxDef(int[] sol){
         int[][] col = {
            { 255,0  ,0   },
            { 0  ,255,0   },
            { 0  ,0  ,255 },
            { 255,255,0   },
            { 255,0  ,255},           
            { 0  ,255  ,255 },  
      
            { 255,200  ,200},            
            { 200  ,255  ,200 },
            { 200  ,200  ,255 },
            { 255,255,200   },
            { 255,200  ,255},           
            { 200  ,255  ,255 },
            
            { 190  ,0  ,0 },
            { 0  ,190  ,0 },
            { 0  ,0  ,190 },
            { 190,190,0   },
            { 190,0  ,190},           
            { 0  ,190  ,190 },
            
            { 190  ,190  ,190 },
            { 255  ,158  ,  0 },
            { 255  ,  0  ,158 },
           
           
            { 0  ,255  ,158 },
            { 255  ,158  ,200 },
            { 255  ,200  ,158 },
            
            { 200  ,255  ,158 },
            { 158 ,255  ,  0 },
            { 158 ,  0  ,255 },
            
            { 0 ,158  ,255 },  
            { 255 ,100  ,  0 },
            { 255 ,  0  ,100 },
            { 0 ,255  ,100 },
            { 100 ,255  ,  0 },
            { 100 ,  0  ,255 },
            { 0 ,100  ,255 },
            
            { 63 ,63  ,63 },
            { 127 ,127  ,127 },
             { 190 ,190  ,190 },
            { 190,0,0 },
            { 0,190,0 },
            { 0,0,190 },
            { 190 ,127 ,127 },
            
            { 250 ,250 ,250 },
        };
        // Piece numbers wrap modulo 29, so only the first 29 rows are picked by number; gray mode
        // always takes the last row.
        StringBuffer sb = new StringBuffer("");
        sb.append(comment("Box for not set puzzle\n"));
        sb.append(initBox(250,250,250, -2));
        
        if (IxleRo.axis){
        sb.append(comment("arrow definition\n"));
        sb.append(arrowdef());
        sb.append(axis());
        }
        sb.append(comment("thicker border lines for Box\n"));
        sb.append(initLines());
         
        for(int i=0; i < unique.length; i++){
            if (unique[i] >= 0){
                // This heading appears only when the first distinct value is non-negative.
                if (i==0)
                    sb.append(comment("real box definition\n"));
                
                // Example: piece 30 gives index 1 and is green, the same as piece 1.
                int icol = unique[i] % 29;
                if (gray) icol = col.length-1;
                sb.append(comment("Box_"+i+" definition\n"));
                sb.append(initBox(col[icol][0],col[icol][1],col[icol][2],unique[i]));
            }
        }
        sb.append("\n\n");
        return sb.toString();
    } 
    
    /**
     * Pixel width of an x by z block plus 2; both products are integers, so ceil leaves them
     * unchanged. Example: getWidth(3,4) = 60+44+2 = 106.
     */
    private int getWidth(int x, int z){
        return (int) Math.ceil(x*dxx + z*dxz) +2;
    }
    /**
     * Example: getHeight(3,2,4) = 6+40+40+2 = 88.
     */
    private int getHeight(int x, int y, int z){
        return (int) Math.ceil(x*dyx + y*dyy + z*dyz) + 2;
    }
    
    /**
     * Layer z = boxZ-1 sits at the left edge and each lower z shifts dxz to the right.
     */
    private int getX(int x, int z){
        return (int) Math.ceil(x*dxx + (boxZ -z -1)*dxz);
    }
    /**
     * Equals x*dyx + (boxY-1-y)*dyy + z*dyz, so the top row has no vertical offset. Example with
     * boxY 2: cell (1,0,0) lands at 2 + 20 = 22.
     */
    private int getY(int x, int y, int z){
        return (int) Math.ceil((x*dyx) + (boxY - y) * (dyy) + (z*dyz) - (dyy) );
    }
    
    /**
     * puzzleSeq is the piece's 1-based reveal second. Modes 3, 4, 6 and 11 read optPlaySeq, so
     * setupMaxPuzzle must have run first.
     */
    public  String addBox(int x, int y, int z, int label, int puzzleSeq, int animation){
               /* 7 - no animation
                 0 - no animation
                 1 shoot to y, animation only with y attrib and begin speed */
        switch (animation){    
            case 0:
                return  "<use x=\""+ getX(x, z) +"\" y=\""+getY(x, y, z)+"\" "+
                    "xlink:href=\"#box_"+label+"\" />\n";
            // The box waits above the canvas at y = -100 and jumps into place at second puzzleSeq,
            // staying there.
            case 1:
                return  "<use x=\""+ getX(x, z) +"\" y=\"-100\" "+
                    "xlink:href=\"#box_"+label+"\"  >\n"+
                    "<animate attributeName=\"y\" dur=\"0.01s\" "+
                    "from=\"-100\"  to=\""+getY(x, y, z)+"\"   fill=\"freeze\" "+
                    "begin=\""+puzzleSeq+"s\" "+
                    "/> \n"+
                    "</use>\n";                
            // Same as mode 1, but a piece shows at twice its sequence number, e.g. piece 2 at 4s.
            case 2:
                return  "<use  x=\""+ getX(x, z)+"\" y=\"-100\" "+
                    "xlink:href=\"#box_"+label+"\" >\n"+
                    "<animate attributeName=\"y\" dur=\"0.01s\" "+
                    "from=\"-100\"  to=\""+getY(x, y, z)+"\"   fill=\"freeze\" "+
                    "begin=\""+2*puzzleSeq+"s\" "+
                        "/> \n"+
                    "</use>\n";
            // The box starts nearly transparent. The a1 and a2 sets make it opaque at puzzleSeq
            // and faint again at puzzleSeq+1, each also firing when the other ends. After the last
            // piece (length+1 seconds) it fades in over 2s and stays.
            case 3:
                return  "<use  x=\""+ getX(x, z)+"\" y=\""+getY(x, y, z)+"\" "+
                    "xlink:href=\"#box_"+label+"\" >\n"+
                    "<set attributeName=\"fill-opacity\" to=\"0.005\" begin=\"0s\" /> \n"+
                    "<set id=\"a1_"+label+"\" "+
                     "attributeName=\"fill-opacity\" to=\"1.0\" "+
                            "begin=\""+puzzleSeq+"s; a2_"+label+".end\"  /> \n"+
                      "<set id=\"a2_"+label+"\" "+
			   "attributeName=\"fill-opacity\" to=\"0.005\" "+
			    "begin=\""+(puzzleSeq+1)+"s; a1_"+label+".end\"  /> \n"+ 
                          "<animate attributeName=\"fill-opacity\" "+ 
                                         "fill=\"freeze\" dur=\"2s\" from=\"0\" to=\"1.0\" "+
                              "begin=\""+(optPlaySeq.length+1)+"s\"/> \n"+
                    "</use>\n";

            // Opaque only during the piece's own second, then opaque again from length+1. With
            // three distinct values that is 4s.
            case 4:
                return  "<use  x=\""+ getX(x, z)+"\" y=\""+getY(x, y, z)+"\" "+
                    "xlink:href=\"#box_"+label+"\" >\n"+
                    "<set attributeName=\"fill-opacity\" to=\"0.005\" begin=\"0s\" /> "
                    +"\n"+"<set attributeName=\"fill-opacity\" to=\"1.0\" begin=\""+
                            (puzzleSeq)+"s\" /> \n"+
                     "<set attributeName=\"fill-opacity\" to=\"0.005\" begin=\""+
                            (puzzleSeq+1)+"s\" /> \n"+  
                     "<set attributeName=\"fill-opacity\" to=\"1.0\" begin=\""+
                            (optPlaySeq.length+1)+"s\" /> \n"+   
                    "</use>\n";
            // Like mode 4, but the final step fades in over 2s instead of switching at once.
            case 6:
                return  "<use  x=\""+ getX(x, z)+"\" y=\""+getY(x, y, z)+"\" "+
                    "xlink:href=\"#box_"+label+"\" >\n"+
                    "<set attributeName=\"fill-opacity\" to=\"0.005\" begin=\"0s\" /> "
                    +"\n"+"<set attributeName=\"fill-opacity\" to=\"1.0\" begin=\""+
                            (puzzleSeq)+"s\" /> \n"+
                     "<set attributeName=\"fill-opacity\" to=\"0.005\" begin=\""+
                            (puzzleSeq+1)+"s\" /> \n"+   
                     "<animate attributeName=\"fill-opacity\" "+
                                         "fill=\"freeze\" dur=\"2s\" from=\"0\" to=\"1.0\" "+
                              "begin=\""+(optPlaySeq.length+1)+"s\" /> \n"+
                    "</use>\n";                    
            
                // Static, like mode 0, but written with a separate closing tag.
                case 7:
                    return  "<use x=\""+ getX(x, z) +"\" y=\""+getY(x, y, z)+"\" "+
                    "xlink:href=\"#box_"+label+"\""+
                            "></use>\n";

            // Shows the piece for one second only: it drops in at puzzleSeq and leaves at
            // puzzleSeq+1.
            case 10:
                return  "<use x=\""+ getX(x, z) +"\" y=\"-100\" "+
                    "xlink:href=\"#box_"+label+"\"  >\n"+
                    "<animate attributeName=\"y\" dur=\"0.01s\" "+
                    "from=\"-100\"  to=\""+getY(x, y, z)+"\"   fill=\"freeze\" "+
                    "begin=\""+puzzleSeq+"s\" /> \n"+
                    "<animate attributeName=\"y\" dur=\"0.01s\" "+
                    "to=\"-100\"  from=\""+getY(x, y, z)+"\"   fill=\"freeze\" "+
                    "begin=\""+(1+puzzleSeq)+"s\" /> \n"+
                    "</use>\n";                
            // The piece drops in at its second and leaves again after the last piece.
            case 11:
                return  "<use x=\""+ getX(x, z) +"\" y=\"-100\" "+
                    "xlink:href=\"#box_"+label+"\"  >\n"+
                    "<animate attributeName=\"y\" dur=\"0.01s\" "+
                    "from=\"-100\"  to=\""+getY(x, y, z)+"\"   fill=\"freeze\" "+
                    "begin=\""+puzzleSeq+"s\"  /> \n"+
                    "<animate attributeName=\"y\" dur=\"0.01s\" "+
                    "to=\"-100\"  from=\""+getY(x, y, z)+"\"   fill=\"freeze\" "+
                    "begin=\""+(optPlaySeq.length+1)+"s\"  /> \n"+
                    "</use>\n";                
            
                // Any other mode, including 5, 8 and 9, emits nothing for the cell, so the box is
                // not drawn.
                default: return "";

        }
    }

     /**
      * Out-of-range neighbours return -1, so a piece's outer surface never counts as matching.
      */
     private int getpNbr(int[] sol, int x, int y, int z){
        if (x<0 || y < 0 || z<0 || x >= boxX || y >= boxY || z >= boxZ) return  -1; // different from box
        return sol[x + y*boxX + z*boxX*boxY ] ;        
    }  
    
    private String addLineCss(int i, int x, int y, int z){
        return  "<use x=\""+ getX(x, z) +"\" y=\""+getY(x, y, z)+"\" "+
                     "xlink:href=\"#line_"+i+"\" />\n";
    }
     /**
      * Returns no lines for negative cells, when the static ani is above zero, or when noFatLines
      * is set. Otherwise it draws each thick edge that no same-piece neighbour hides.
      */
     private String addBoxLines(int[] sol, int idx){
        if (sol[idx] <0)return  ""; 
        if (ixlero.IxleRo.ani>0) return "";
        if (ixlero.IxleRo.noFatLines) return "";
        boolean thin[] = new boolean[10];
        // Example with boxX 3 and boxY 2: idx 10 gives x 1, y 1 and z 1, since 1 + 3 + 6 = 10.
        int x= idx % boxX;
        int y = (idx / boxX) % boxY;
        int z = (idx / boxX) / boxY ;
       // a shared edge with a neighbour of the same piece is drawn thin
       if (getpNbr(sol,x,y,z) == getpNbr(sol,x - 1, y,  z    )){thin[6]=true; thin[8]=true;}
       if (getpNbr(sol,x,y,z) == getpNbr(sol,x + 1, y,  z    )){thin[1]=true; thin[4]=true;}	
       if (getpNbr(sol,x,y,z) == getpNbr(sol,x , y-1,  z    )){thin[3]=true; thin[7]=true;}
       if (getpNbr(sol,x,y,z) == getpNbr(sol,x , y+1,  z    )){thin[1]=true; thin[5]=true;}
       // z-1 lies behind, so back edges 9 and 2 go; z+1 lies in front, removing front edges 5 and
       // 4.
       if (getpNbr(sol,x,y,z) == getpNbr(sol,x,  y,  z-1     )){thin[9]=true; thin[2]=true;}
       if (getpNbr(sol,x,y,z) == getpNbr(sol,x,  y,  z+1     )){thin[5]=true; thin[4]=true;}
   
       if (!is3D){ thin[1]=true;thin[2]=true;thin[3]=true;thin[8] = true;thin[9] = true;} // no depth show
       
       String s = "";
       // Index 0 of thin is never set or read; the edges are numbered 1 to 9.
       for(int i=1; i< 10;i++){
           if (!thin[i]) 
               s=s+ addLineCss( i, x, y, z);
       }
       return s;
    }  
    
    /**
     * Linear search returning a 1-based position, or -1 when c is absent.
     */
    private int getSeqNbr(int c){
        for(int i=0;i< optPlaySeq.length;i++ )
            if (c == optPlaySeq[i]){
                return i+1;
            }
        return -1;    
    }
    
    /**
     * Sets the grid size; getSVG overwrites it with its own arguments.
     */
    public void box(int x, int y, int z){
       boxX=x; boxY =y; boxZ=z;
    }
    
    /**
     * Scans with y outermost, then z, then x, so pieces touching the lowest layer get the earliest
     * seconds. Example: [3,3,5,-1] on a 2x2x1 grid gives [3,5,-1].
     */
    public void setupSeq(int[] sol){ /* not zero based */
         // Every value added is new and every distinct value has a slot sized by pMax, so j stays
         // in range.
         for (int i=0;i< optPlaySeq.length;i++) optPlaySeq[i]=-1;
         int j=0;
         
         for (int y = 0; y < boxY; y++) 
             for (int z = 0; z < boxZ; z++) 
                for (int x = 0; x < boxX; x++){	
                   int i = x + y*boxX + z*boxX*boxY;
                   int pNbr = sol[i];  
                   if (pNbr >= 0 || pNbr == -2)
                       if (getSeqNbr(pNbr) < 0)
                            optPlaySeq[j++]=pNbr;
                }
    }
    /**
     * Wraps text in an XML comment for readers of the SVG; it does not change the rendering.
     */
    private String comment(String s){
        return  "<!--\n\n"+s+"\n-->\n";
    }
    /**
     * Decodes every index until it matches the coordinate; returns false for a coordinate outside
     * the grid.
     */
    private Boolean isBox(int xx, int yy, int zz, int[] sol){    
        for (int i = 0; i < sol.length; i++) {
            int x = i % boxX;
            int y = (i / boxX) % boxY;
            int z = (i / (boxX*boxY));      
            if (x==xx && y==yy && z==zz) return sol[i] >= 0;
        }
        return false;
    }
    
    /**
     * Rebuilds the reveal order first, because addBox needs each piece's sequence number.
     */
    private String getPuzzle(int[] sol, int animation){
        setupSeq(sol);      
        
        StringBuffer sb = new StringBuffer("");
        sb.append(comment("now we use the box and set it to xy position\n"+
                "we start to paint with boxes with y==0 first!\n"+
                "we define animation for a puzzle, based on puzzleNbr!\n"));
	// Index order paints z = 0 first, then upward rows, then left to right. Since later SVG
	// elements cover earlier ones, nearer, higher and right-hand neighbours hide the shared faces.
	for (int i = 0; i < sol.length; i++) {
               int x = i % boxX;
	       int y = (i / boxX) % boxY;
	       int z = (i / boxX) / boxY;
               int pNbr = sol[i];  
               int seqNbr = getSeqNbr(pNbr);
               
               if (pNbr >= 0 || pNbr == -2){     
               sb.append(addBox(x, y, z, pNbr, seqNbr, animation));
               sb.append(addBoxLines(sol,i));
               }
	   } 
       
      return sb.toString();
    }
    
    /**
     * Draws the grid of size x, y and z filled by sol and returns the whole document. sol must
     * hold x*y*z cells in the flat order used throughout.
     */
    public String getSVG(int x, int y, int z, int[] sol, int animation, String title) throws IOException{
                boxX = x;
                boxY = y;
                boxZ = z;
                this.title = title;
                

                // Must run before initBoxDef and getPuzzle, which read unique and optPlaySeq.
                setupMaxPuzzle(sol);
                String showAxis="";
                if (IxleRo.axis){
                    // Uses the static is3D flag, not this object's field, to decide whether the z
                    // arrow is placed.
                    if (IxleRo.is3D)
                        showAxis = "<use x=\"0\" y=\"0\" "+ "xlink:href=\"#line_x\" />\n"+
                                "<use x=\"0\" y=\"0\" "+ "xlink:href=\"#line_y\" />\n"+
                                "<use x=\"0\" y=\"0\" "+ "xlink:href=\"#line_z\" />";
                    else 
                         showAxis = "<use x=\"0\" y=\"0\" "+ "xlink:href=\"#line_x\" />\n"+
                                "<use x=\"0\" y=\"0\" "+ "xlink:href=\"#line_y\" />\n";
                }
               
                // Concatenation runs left to right, so initSVG sees the new size and title, and
                // the box symbols come before the use elements that reference them.
                return initSVG()+
          
                       initBoxDef(sol)+
                    "<g transform=\"scale("+scale+") translate(2,2) \" >\n"+
                     "<use x=\""+getX(0, 0)+"\" y=\""+getY(0, 0, 0)+"\" "+
                         "xlink:href=\"#origin\" />\n"+
                            getPuzzle(sol,animation)+"\n"+   
                        "</g>\n"+
                        "<g transform=\"scale("+(scale/4)+") translate(2,2) \" >\n"+
                            showAxis+"\n"+   
                        "</g>\n"+
                    "</svg>\n";              
              
    
     }
}
