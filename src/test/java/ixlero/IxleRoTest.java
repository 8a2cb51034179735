/*
 * Tests the ixlero.IxleRo command line end to end by starting it as a separate process, checking
 * its exit code and matching substrings of the SVG text it prints. Each test passes one input mode
 * (-string, -vector, -pdef or -no) plus drawing options. The helper run starts the process and
 * returns its output, use builds the exact <use> element a cell or edge should produce, and count
 * tallies matches.
 */
package ixlero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

// Runs main in a child JVM, as a user does: IxleRo keeps its options in static fields and usage ends the JVM.
public class IxleRoTest {

    /**
     * Reads all output before waitFor, since a child that fills its pipe buffer would otherwise
     * block and never exit. The output is the assertion message, so a wrong exit code shows what
     * the program printed.
     */
    static String run(int exitCode, String... args) throws Exception {
        // Uses the java binary and class path of the running JVM, so the child loads the same
        // compiled classes as the test.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "ixlero.IxleRo"));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets the usage tests find error messages in the returned
        // text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, exitCode, p.waitFor());
        return out;
    }

    /**
     * Attribute order and spacing must match the output exactly; use(40, 0, "box_1") yields <use
     * x="40" y="0" xlink:href="#box_1" />.
     */
    static String use(int x, int y, String href) {
        return "<use x=\"" + x + "\" y=\"" + y + "\" xlink:href=\"#" + href + "\" />";
    }

    /**
     * The -1 limit keeps trailing empty strings, so a match at the very end still counts: "a#b#"
     * split on "#" gives three parts, so the count is 2, where the default split would give 1.
     */
    static int count(String s, String part) {
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void stringDrawsEachCellAsItsPiece() throws Exception {
        // The dimensions are 5, 1, 1, followed by one token per cell, each drawn 20 px further
        // right. "_" draws nothing and "+" becomes the outline box_-2.
        String svg = run(0, "-string", "5", "1", "1", "0", "_", "1", "+", "2");
        assertTrue(svg.contains(use(0, 0, "box_0")));
        assertFalse(svg.contains("<use x=\"20\""));
        assertTrue(svg.contains(use(40, 0, "box_1")));
        assertTrue(svg.contains(use(60, 0, "box_-2")));
        assertTrue(svg.contains(use(80, 0, "box_2")));
        // a free position gets no fat lines, a piece gets its four sides in 2D
        assertFalse(svg.contains(use(60, 0, "line_4")));
        assertEquals(4, count(svg, "<use x=\"80\" y=\"0\" xlink:href=\"#line_"));
    }

    @Test
    public void stringTokenThatIsNoNumberLeavesTheCellEmpty() throws Exception {
        // "x" is not read as 0: its cell gets no box at all, and no box_0 appears anywhere.
        String svg = run(0, "-string", "3", "1", "1", "1", "x", "2");
        assertTrue(svg.contains(use(0, 0, "box_1")));
        assertFalse(svg.contains("<use x=\"20\""));
        assertTrue(svg.contains(use(40, 0, "box_2")));
        assertFalse(svg.contains("box_0"));
    }

    @Test
    public void sharedEdgeOfOnePieceIsThin() throws Exception {
        // Cells 0 and 1 both hold piece 1, so neither line_4 at x=0 nor line_6 at x=20 is drawn.
        // The 1|2 border is drawn from both of its cells.
        String svg = run(0, "-string", "3", "1", "1", "1", "1", "2");
        assertFalse(svg.contains(use(0, 0, "line_4")));
        assertFalse(svg.contains(use(20, 0, "line_6")));
        assertTrue(svg.contains(use(20, 0, "line_4")));
        assertTrue(svg.contains(use(40, 0, "line_6")));
    }

    @Test
    public void vectorAndPdefDrawEveryCellAsPieceZero() throws Exception {
        // Rows are flipped: points with y=0 land at svg y=20, and the point with y=1 lands at y=0.
        String svg = run(0, "-vector", "[0,0,0][1,0,0][2,0,0][0,1,0]");
        assertEquals(4, count(svg, "xlink:href=\"#box_0\""));
        for (String cell : new String[] {use(0, 20, "box_0"), use(20, 20, "box_0"), use(40, 20, "box_0"), use(0, 0, "box_0")}) {
            assertTrue(cell, svg.contains(cell));
        }
        assertEquals(svg, run(0, "-pdef", "[0,0,0][1,0,0][2,0,0][0,1,0]"));
    }

    @Test
    public void vectorInThreeDimensionsIsDrawnWithDepth() throws Exception {
        // In 3D each box has three paths and nine line uses, against one path and four lines in
        // 2D.
        String svg = run(0, "-vector", "[0,0,0][1,1,1]");
        assertTrue(svg.contains(use(11, 20, "box_0")));
        assertTrue(svg.contains(use(20, 12, "box_0")));
        assertEquals(6, count(svg, "<path"));
        assertEquals(2 * 9, count(svg, "xlink:href=\"#line_"));
    }

    @Test
    public void noGivenTwiceDrawsOneGraySvgEach() throws Exception {
        String out = run(0, "-no", "[0,0][1,0]", "-no", "[0,0][0,1]");
        // split drops trailing empty strings, so a third part means text follows the last </svg>.
        String[] svgs = out.split("</svg>");
        assertEquals(3, svgs.length);
        assertTrue(svgs[0].contains(use(0, 0, "box_0")) && svgs[0].contains(use(20, 0, "box_0")));
        assertTrue(svgs[1].contains(use(0, 20, "box_0")) && svgs[1].contains(use(0, 0, "box_0")));
        for (int i = 0; i < 2; i++) {
            assertTrue(svgs[i].contains("fill:#BABABA"));
        }
    }

    @Test
    public void partDrawsOnlyThatPieceOfThePlayOrder() throws Exception {
        // play order: 1, 2, 3 (row y = 0 first)
        String svg = run(0, "-part", "1", "-string", "3", "2", "1", "1", "1", "2", "3", "2", "2");
        // Index 1 selects piece 2, whose cells are shifted one column left so the piece starts at
        // x=0.
        assertTrue(svg.contains("text-anchor=\"middle\">2</text>"));
        assertEquals(3, count(svg, "xlink:href=\"#box_2\""));
        assertTrue(svg.contains(use(20, 20, "box_2")) && svg.contains(use(0, 0, "box_2")) && svg.contains(use(20, 0, "box_2")));
        assertFalse(svg.contains("#box_1") || svg.contains("#box_3"));
    }

    @Test
    public void layerDrawsUpperLayersAsFreeOutlines() throws Exception {
        // Row y=0 keeps pieces 1 and 2, while row y=1 is drawn as box_-2 outlines.
        String svg = run(0, "-layer", "1", "-string", "2", "2", "1", "1", "2", "3", "4");
        assertTrue(svg.contains(use(0, 20, "box_1")) && svg.contains(use(20, 20, "box_2")));
        assertTrue(svg.contains(use(0, 0, "box_-2")) && svg.contains(use(20, 0, "box_-2")));
        assertFalse(svg.contains("#box_3") || svg.contains("#box_4"));
    }

    @Test
    public void looks() throws Exception {
        String plain = run(0, "-string", "2", "1", "1", "1", "1");
        assertTrue(plain.contains("fill:#00BF00") && plain.contains("width=\"43px\""));
        assertEquals(2, count(plain, "<path"));
        assertFalse(plain.contains("<text") || plain.contains("line_x"));

        String svg = run(0, "-3D", "-label", "-title", "Foo", "-axis", "-gray", "-scale", "2", "-noFatLines",
                "-string", "2", "1", "1", "1", "1");
        assertTrue(svg.contains(">1</text>"));
        assertTrue(svg.contains(">Foo</text>"));
        assertTrue(svg.contains("marker id=\"arrowhead\"") && svg.contains(use(0, 0, "line_z")));
        assertTrue(svg.contains("fill:#BABABA") && !svg.contains("fill:#00BF00"));
        assertTrue(svg.contains("scale(2.0)") && svg.contains("width=\"117px\""));
        assertEquals(6, count(svg, "<path"));
        assertEquals(3, count(svg, "xlink:href=\"#line_")); // the axis only, no fat lines

        // When -2D comes after -3D, the later option wins and the output matches the plain run.
        assertEquals(plain, run(0, "-3D", "-2D", "-string", "2", "1", "1", "1", "1"));
    }

    @Test
    public void aniAnimatesBoxesInPlayOrder() throws Exception {
        // The two pieces each get one <animate>, starting at 1s and 2s in play order, and no edge
        // lines are drawn.
        String svg = run(0, "-ani", "1", "-string", "2", "1", "1", "1", "2");
        assertTrue(svg.contains("to=\"0\"   fill=\"freeze\" begin=\"1s\""));
        assertTrue(svg.contains("to=\"0\"   fill=\"freeze\" begin=\"2s\""));
        assertEquals(2, count(svg, "<animate"));
        assertFalse(svg.contains("#line_"));
    }

    @Test
    public void wrongCallShowsUsage() throws Exception {
        // An unknown option exits with code 1 and prints the option and the usage text.
        String out = run(1, "-foo", "-string", "1", "1", "1", "1");
        assertTrue(out.contains("unsupported argument = -foo") && out.contains("-vector      vector"));
        assertTrue(run(1, "-gray").contains("missing -vector or -string"));
        // The dimensions 2, 1, 1 call for two cell values, but only one is given.
        assertTrue(run(1, "-string", "2", "1", "1", "1").contains("number arguments wrong!\n Expect 2 values"));
    }
}
