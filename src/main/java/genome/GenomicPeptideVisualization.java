package genome;

import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;

/**
 * Draws the transcripts of one gene and tracks of genomic peptides below them with RegionPlot,
 * in genomic order with the introns narrowed. One instance can be reused: setGene starts anew.
 */
public class GenomicPeptideVisualization {
	static final int WIDTH = 700;
	static final double INTRON_FACTOR = 0.1;
	static final Color DEFAULT_TR_COLOR = Color.LIGHT_GRAY;
	MultiIsoformRegion gene;
	ObjectGetter.Filterer<String> isoformFilter;
	HashMap<String,Color> tr2color = new HashMap<String,Color>();
	/** track name to its peptides, colour and whether the parts of a peptide are connected */
	LinkedHashMap<String,Pair<Vector<GenomicPeptide>,Pair<Color,Boolean>>> tracks = new LinkedHashMap<String,Pair<Vector<GenomicPeptide>,Pair<Color,Boolean>>>();

	public GenomicPeptideVisualization(IsoformRegionGetter irg) {
	}

	public void setGene(MultiIsoformRegion gene) {
		setGene(gene, _e -> true);
	}

	/** shows the transcripts of gene whose ids pass isoformFilter; drops colours and tracks set before */
	public void setGene(MultiIsoformRegion gene, ObjectGetter.Filterer<String> isoformFilter) {
		this.gene = gene;
		this.isoformFilter = isoformFilter;
		tr2color.clear();
		tracks.clear();
	}

	/** the colour of a transcript (others are light grey) */
	public void setCodingTrColor(String isoform, Color c) {
		tr2color.put(isoform, c);
	}

	/** a track of peptides in colour c; with connect the parts of a peptide split by an intron are joined by a line */
	public void addPeptides(String track, Vector<GenomicPeptide> peps, Color c, boolean connect) {
		tracks.put(track, Pair.create(peps, Pair.create(c, connect)));
	}

	/** a new frame, not yet visible, with one row per shown transcript (by id) and one per track */
	public ZoomedMultiPicPlaneFrame plot() {
		ZoomedMultiPicPlaneFrame f = new ZoomedMultiPicPlaneFrame(WIDTH);
		f.setTitle(gene.id);
		Vector<String> isos = ObjectGetter.toSortedVector(ObjectGetter.filter(gene.isoforms.keySet(), isoformFilter), true);
		ZoomedCoordinateConverter conv = new ZoomedCoordinateConverter(gene.start, gene.end + 1, WIDTH);
		RegionVector<?> exons = RegionVector.merge(ObjectGetter.map(isos, gene.isoforms::get));
		for(Region1D intron : exons.getInverseRegionVector().getRegions())
			conv.zoom(intron.getX1(), intron.getX2(), INTRON_FACTOR);
		f.setZoomedConverter(conv);
		for(String iso : isos)
			add(pane(f, iso, 22), gene.isoforms.get(iso), new RegionPlot.RegionDecorator(tr2color.getOrDefault(iso, DEFAULT_TR_COLOR), true, true), iso);
		for(String track : tracks.keySet()) {
			Pair<Color,Boolean> deco = tracks.get(track).getSecond();
			RegionPlot rp = pane(f, track, 18);
			for(GenomicPeptide gp : tracks.get(track).getFirst())
				add(rp, gp.getRegionVector(true), new RegionPlot.RegionDecorator(deco.getFirst(), true, deco.getSecond()), gp.getPeptide());
		}
		f.update();
		return f;
	}

	/** a new pane of f with rows height px high */
	static RegionPlot pane(ZoomedMultiPicPlaneFrame f, String name, int height) {
		RegionPlot rp = f.createRegionPane(name).getPlot();
		rp.setRegionYWidth(height);
		return rp;
	}

	/** adds a copy of rv that holds label as its object (shown as tooltip) */
	static void add(RegionPlot rp, RegionVector<?> rv, RegionPlot.RegionDecorator deco, Object label) {
		RegionVector<Object> copy = new RegionVector<Object>();
		for(Region1D r : rv.getRegions())
			copy.addRegion(r);
		copy.setObject(label);
		rp.addRegion(copy, deco);
	}
}
