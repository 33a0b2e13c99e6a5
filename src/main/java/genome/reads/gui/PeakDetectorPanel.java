package genome.reads.gui;

/**
 * A panel of detected peaks; the viewer only declares a field of this type and never creates one.
 */
public class PeakDetectorPanel {
}
