/*
 * Builds R plots from Java collections. Each plotting method turns its input into numbers, creates
 * a plot element against the shared config, and gives it the next color from the creator's color
 * sequence. An image call then has rp draw what was set up on that config through an R session,
 * and it returns the bytes of rp's plot file. By default the creator then resets: config, session,
 * plot object and color sequence are replaced, so elements only collect between two image calls.
 * Optional extra outputs are a per-title dump of the raw numbers in save mode, a debug command
 * file, and a replay of the recorded R commands into script, PNG and EPS files. The nested
 * builders assemble box plots and bar plots on the same config, while the static heat map builder
 * runs its own R session with gplots' heatmap.2 and only borrows a creator for its multi-format
 * targets.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ColorManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * A class to create your plots with R
 * easily and quickly
 * with nice defaults
 *
 */
public class PlotCreator {
  
  /**
   * When true, several plotting methods also record their numbers in plot_element2data so
   * writeData(File) can dump them; the remaining plot types throw a RuntimeException instead of
   * recording.
   */
  boolean save_data = false;
  /**
   * Directory name for saved data, derived from the last setTitle call; writeData(File) replaces
   * it when it contains no letter.
   */
  String title_save_data;
  
  File write_outdir;
  
   
  static class TestM<K, V, C extends Collection> extends HashMap<K, C>{
  	public C put(K k, C c) {
  		return super.put(k, c);
  	}
  	public C putElem(K k, V elem) {
  		return null;
  	}
  };
  
  
  /**
   * Raw numbers per element title, filled only in save mode; a second element with the same title
   * replaces the first, and writeData(File) clears the map.
   */
  HashMap<String , PlotData> plot_element2data = new HashMap<String, PlotData>();
  
  Rsession rsession;

  /**
   * Read only when reset() builds a new Rplot, so setDevice changes the output device from the
   * next reset on, not for the plot being built.
   */
  Rplot.DEVICE device = Rplot.DEVICE.PNG;
  

	/**
	 * Draws the elements registered on config; getImageData destroys it after reading its plot
	 * file, and reset() builds the next one.
	 */
	Rplot rp; // current plot  
  /**
   * Every plot element built here is constructed against this object; reset() replaces it, so a
   * reference kept by a caller stops affecting later images.
   */
  public Rplot.RPlotConfiguration config = new Rplot.RPlotConfiguration();
  
  /**
   * Raw R commands sent to the session before each plot; reset() leaves this list alone, so once a
   * command is added it runs for every later image of this creator.
   */
  Vector<String> additionalPlotCmds = null;
  
  
  
  /**
   * Color sequence shared by the plotting methods; each element takes the next color, and reset()
   * takes a fresh iterator from ColorManager.
   */
  Iterator<Color> cit ;
  
  /**
   * Copied into a new config only by reset(), so setWidth and setHeight apply from the next image
   * on.
   */
  int width = 480, height = 480;
  /**
   * Like width and height, only read by reset().
   */
  int dpi = 80;
  /**
   * Character expansion sent to R as par(cex=...) in getImageData and used to scale the bottom
   * margin for custom x tics; reset() puts it back to 1.
   */
  double xtics_scale = 1.;
  
  
  /**
   * One-shot size overrides: reset() uses them instead of width and height for the config it
   * builds and then clears them, so they affect exactly one configuration.
   */
  Integer auto_width = null;
  Integer auto_height = null;
  
  
  /**
   * When set, the plot command file is saved to this path once before plotting and again after the
   * extra axis commands in getImageData.
   */
  File debugFile = null;
  
  /**
   * Custom x tics as (position, label) pairs; when set, getImageData configures only the left axis
   * and adds the bottom axis with an R axis() call.
   */
  Vector<Pair<Double, String>> xtics = null;
  Boxplot boxp;

  /**
   * Chooses the las value of that axis() call; reset() does not touch it.
   */
  boolean xtics_vertical = true;


	/**
	 * Takes effect only in the config built by the next reset().
	 */
	public void setDpi(int i) {
		dpi = i;
	}


	/**
	 * Must be set after the previous image call, because reset() restores 1.
	 */
	public void setXticsScale(double d) {
		xtics_scale = d;		

	}
  
  /**
   * Cleared by reset(), so the tics apply to the next image only.
   */
  public void setXTics(Vector<Pair<Double,String>> vec) {
  	xtics = vec;
  }
  
  
  
  /**
   * reset() creates the first configuration, R session and Rplot, so a new creator already starts
   * an R session.
   */
  public PlotCreator() {
  	reset();
  }
  
  
  /**
   * The list is created on first use; the commands run in insertion order before rp.plot.
   */
  public void addAdditionalPlotCmd(String cmd) {
  	if(additionalPlotCmds == null)
  		additionalPlotCmds = new Vector<String>();
  	additionalPlotCmds.add(cmd);
  }

  public void setDevice(Rplot.DEVICE dev) {
  	device = dev;
  }

  public void setSaveData(boolean b) {
  	save_data = b;
	}

	/**
	 * reset() replaces the session, so a session fetched before an image call belongs to the
	 * previous plot.
	 */
	public Rsession getSession() {
		return rsession;
	}

	/**
	 * getImageData(true, ...) calls this instead of reset(), so no fresh session or config is
	 * built afterwards.
	 */
	public void destroy() {
		rp.session.destroy();
	}

	public void setWidth(int i) {
		width = i;
	}

	public void setHeight(int i) {
		height = i;
	}
	
	
	/**
	 * Order matters: the config needs its size before the new Rplot is built from it, and the old
	 * rp is destroyed before a new session replaces rsession.
	 */
	public void reset() {
    
    config = new Rplot.RPlotConfiguration();
    xtics = null;
    xtics_scale = 1;
    
    
    // Example: simple_barplot with 10 bars sets auto_width to 400, so this config gets width 400
    // while the height stays at height.
    config.setWidth(auto_width != null ? auto_width : width);
    config.setHeight(auto_height != null ? auto_height : height);
    
    
    config.setDpi(dpi);
    
    
    auto_width = null;
    auto_height = null;
    
    
    
    if(rp != null)
    	rp.destroy();
    
		
		// Static field, so this timeout applies to every Rsession created afterwards in the
		// process, not only to this creator's.
		Rsession.default_timeout = 200000;
		
		rsession = 	new Rsession();
		rp = new Rplot(config, device, rsession);
		
		// Empty axis labels are the default until setLabels replaces them.
		config.setXlabel("");
		config.setYlabel("");
		
		cit = ColorManager.getColorIterator();
		
		
  }
  
  /**
   * Each axis is limited only when both of its bounds are non-null; a single null leaves that axis
   * as it was.
   */
  public void setLimits(Double xstart, Double xend, Double ystart, Double yend) {
  	if(xstart != null && xend != null)
  		config.setXlimits(Pair.create(xstart, xend));
  	if(ystart != null && yend != null)
  		config.setYlimits(Pair.create(ystart, yend));
  }
  
  
  /**
   * A null pos keeps the current legend setup; any other value goes to config.configureLegend.
   */
  public void setLabels( String xlabel, String ylabel, String pos ) {
  	config.setXlabel(xlabel);
  	config.setYlabel(ylabel);
  	
  	if( pos != null) {
  	  config.configureLegend(pos);
  	}
  }
  
  public void erase_legend_borders() {
  	config.set_erase_box_around_legend(true);
  }
  
  public void setLog(boolean x, boolean y) {
  	config.setLogX(x);
  	config.setLogY(y);
  }
  
  
  /**
   * The plot title and the saved-data directory name use the same format arguments. The directory
   * name gets a plotdata_ prefix, whitespace runs become underscores and the characters ( ) < > =
   * % , are dropped. Example: setTitle("A (b=%d)", 1) gives the title A (b=1) and the name
   * plotdata_A_b1.
   */
  public void setTitle(String arg, Object ...args) {
  	config.setTitle(String.format(arg, args));
  	title_save_data = String.format("plotdata_" + arg, args).replaceAll("\\s+", "_").replaceAll("\\(","").replaceAll("\\)","").replaceAll("\\>","").replaceAll("\\<","").replaceAll("\\=","").replaceAll("\\%","").replaceAll("\\,","");
  }
  
  /**
   * The short forms keep the R session (destroy_session false) and reset the creator afterwards,
   * so the elements added so far are drawn once and then discarded.
   */
  public BufferedImage getImage() {
  	return getImage(false);
  }
  public BufferedImage getImage(boolean b) {
  	return getImage(b, true);
  }
  public byte[] getImageData() {
  	return getImageData(false);
  }
  public byte[] getImageData(final boolean b) {
  	return getImageData(b, true);
  }
  
  
  public void setXticsVertical(boolean b) {
  	xtics_vertical = b;
  }
  
  
  Vector<Pair<File,Rplot.DEVICE>> multi_formats = null;
  
  /**
   * Builds an HTML div with one link per writeInMultipleFormats target, with paths relative to the
   * written file and each link labelled with its device name or "script". Returns null when no
   * targets are pending. getImageData clears the targets, so call this before the image is
   * produced.
   */
  public String getMultiLink(File written) {
  	if(multi_formats == null)
  		return null;
  	
  	BufferPrintWriter w = new BufferPrintWriter();
  	w.println("<div>");
  	for(Pair<File,Rplot.DEVICE> p : multi_formats)
  		w.printf("&nbsp; <a href='%s'>%s</a> ",FileUtils.getRelativePath(written, p.getFirst()), p.getSecond() == null ? "script" : p.getSecond() + "");
  	w.println("</div>");
  	return w.getBuffer();
  }
  
  /**
   * Only records the three targets; the next getImageData replays the recorded R commands into
   * each file and then drops the list.
   */
  public void writeInMultipleFormats(final File file){
  	multi_formats = ObjectGetter.toVector(
  			Pair.create(new File(file + ".script"), (Rplot.DEVICE)null),
  			Pair.create(new File(file + ".png"), Rplot.DEVICE.PNG),
  			Pair.create(new File(file + ".ps"), Rplot.DEVICE.EPS)
  			
  	);
  }
  
  
  /**
   * Draws what is on config and returns the bytes of rp's plot file. The order is: extra commands,
   * rp.plot, par/axis commands sent straight to the session, multi-format replay, then reading the
   * file. Afterwards destroy_session wins over reset: true calls destroy(), otherwise reset true
   * calls reset(), and both false leave the creator as it is with rp already destroyed.
   */
  public byte[] getImageData(final boolean destroy_session, boolean reset){
  	Logger log = LogConfig.getLogger();
  	log.debug("start");
  	// With custom tics only the left axis is configured, leaving the bottom side for the axis()
  	// call further down.
  	if( xtics != null ) {
  		config.setAxes(null, new Axis(Axis.SIDE.LEFT));
  	}
  	log.debug("debugfile: %s", debugFile);
  	if( debugFile != null) {
  		rp.savePlotCommandFile(debugFile);
  	}
  	
  	// The command buffer is what gets replayed into the other formats below, so it is switched on
  	// before rp.plot runs.
  	if( multi_formats != null) {
  		rp.setSaveCommandBuffer(true);
  	}
  	
  	log.debug("rp plot ");
  	if( additionalPlotCmds != null) {
  		for(String cmd : additionalPlotCmds)
  			rp.getSession().invokeCommand(cmd, true, true);
  	}
  	rp.plot(false);
  	log.debug("rp plot end");
  	
  	
  	rsession.invokeCommand(String.format("par(cex=%.3f);", xtics_scale ), true, true);
  	
  	if( xtics != null ) {
  		
  		// Positions and quoted labels become R vectors. Example: tics (1.0, a) and (2.0, b) give
  		// at=c(1.0,2.0) and labels=c('a','b').
  		String xvalues_joined = StringUtils.joinObjects(",", ObjectGetter.map(xtics, (Pair<Double,String> p) -> p.getFirst()));
  		String xlabels_joined = StringUtils.joinObjects(",", ObjectGetter.map( xtics, (Pair<Double,String> p) -> "'"+ p.getSecond()+"'"));
  		
  		rsession.invokeCommand(String.format("par(cex=%.3f);", xtics_scale ), true, true);
  		// las comes from the PERPENDICULAR_TO_AXIS rotation when vertical tics are wanted and is 1
  		// otherwise.
  		int las = xtics_vertical ? PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS.las : 1;
  		rsession.invokeCommand(String.format("axis(at=c(%s),labels=c(%s),side=1,las=%d)", xvalues_joined , xlabels_joined, las ), true, true );
  		
  		// The margin grows with the widest label and the cex factor but never drops below 25.
  		// Example: a label width of 10 margin units at scale 1.0 gives max(25, 45) = 45. It is set
  		// on config after rp.plot has already run.
  		double margin = Math.max( 25,  Rplot.RPlotConfiguration.getLabelWidthInMarginUnits(config, ObjectGetter.map( xtics, (Pair<Double,String> p) -> p.getSecond())) * xtics_scale * 4.5);
  		config.setBottomMargin(margin);
  		
  	}
  	
  	if( debugFile != null) {
  		rp.savePlotCommandFile(debugFile);
  	}
  	
  	if( multi_formats != null) {
  		
  		// A second session replays the buffer, so the main session's device stays untouched; the
  		// finally block destroys it even when a replay fails.
  		Rsession s2 = new Rsession();
  		try {
  		Vector<String> command_buffer = rp.getCommandBuffer();
  		
  		for(Pair<File, Rplot.DEVICE> p : multi_formats) {
  			
  			// A null device marks the R script target: the buffered commands are written out as
  			// text instead of being run.
  			if( p.getSecond() == null ) {
  				PrintWriter pw = FileUtils.getWriter(p.getFirst());
  				ObjectGetter.apply(command_buffer, (String s) -> pw.println(s));
  				pw.close();
  			} else {
	  			// Opens the device for this file, runs every buffered command and closes the
	  			// device with dev.off(), so each format gets its own complete drawing.
	  			ObjectGetter.apply(rp.getDeviceStartCommands(p.getSecond(), p.getFirst()),  (String s) -> s2.invokeCommand(s, false, false));
	  			
	  			ObjectGetter.apply( command_buffer, (String s) -> s2.invokeCommand(s) );
	  			s2.invokeCommand("dev.off()", false);
	  				
	  			
  			}
  			
  			
  		}
  		
  		// Cleared only after all targets were written; if one fails, the exception leaves the list
  		// set for the next image call.
  		multi_formats = null;
  		} finally {
  		s2.destroy();
  		}
  	}
  	
  	
  	// The plot file is read before rp is destroyed.
  	byte[] image = FileUtils.getBinaryData(rp.getPlotFile());
  	rp.destroy();
  	
  	// Example: getImage() passes (false, true) and ends in reset(); getImageData(true, false) ends
  	// in destroy().
  	if(destroy_session || reset)
  		ObjectGetter.decide(destroy_session ,
  				() -> { destroy(); },
  				() -> { reset(); }
  				);
  	return image;
  }

  public BufferedImage getImage(final boolean destroy_session, boolean reset){
  	return ImageUtils.readImage( getImageData( destroy_session, reset ));
  }
  
  /**
   * Writes the image bytes to f and resets the creator, as getImage() does.
   */
  public void writeImage(File f) {
  	FileUtils.writeBinaryToFile(getImageData(), f);
  }
  
  
  
  
  /**
   * Plots getter values against their index: element i becomes the point (i, getter(vec[i])), so x
   * runs from 0 to size-1.
   */
  public <C, A extends Number> Line vecline(String title, Vector<C> vec, NumUtils.NumberGetter<C, A> getter) {
  	return line(title, ObjectGetter.mapIndex(vec.size(), (Integer i) -> Pair.create(i, getter.get(vec.get(i)))),  (Pair<Integer,A> p) -> p.getFirst(), (Pair<Integer,A> p) -> p.getSecond());
  }
  /**
   * Pairs the two vectors by position, so vec2 must be at least as long as vec. In save mode the
   * pairs are stored under the title. Unlike the collection form, the title is not passed through
   * check_legend.
   */
  public <C, A extends Number, B extends Number> Line line(String title, Vector<A> vec, Vector<B> vec2) {
  	
  	if( save_data ) {
  		XYData d = new XYData();
  		for(int i=0; i < vec.size(); ++i) {
  			d.xydata.add(Pair.create(vec.get(i).doubleValue(), vec2.get(i).doubleValue()));
  			plot_element2data.put(title, d);
  		}
  	}
  	  
  	Line line = Line.create(title, config, vec, vec2);
  	line.setColor(cit.next());
  	return line;
  }

	/**
	 * Draws a map as a line over its keys in numeric order, with each key's value as y.
	 */
	public <A extends Number, B extends Number> Line hist(String title,
			Map<A, B> coll) {
		
		// sort by key
		Line line = line(title, ObjectGetter.toSortedVector(coll.keySet(), (A a1, A a2) -> Double.compare(a1.doubleValue(), a2.doubleValue()), true), (A a) -> a, (A a) -> coll.get(a));
  	line.setColor(cit.next());
  	return line;
	}
	
	/**
	 * Draws the running sum of the map values in key order. Example: keys in order 1, 2, 3 with
	 * values 5, 1, 2 give y values 5, 6, 8; reverse flips the order flag given to the sort.
	 */
	public <A extends Number, B extends Number> Line cumhist(String title,
			Map<A, B> coll0, boolean reverse) {
		
		if( save_data ) {
			throw new RuntimeException("save data is not yet implemented for plot type!");
		}
		
		// sort by key
		Vector<A> keyvec = ObjectGetter.toSortedVector( coll0.keySet(), (A a1, A a2) -> Double.compare(a1.doubleValue(), a2.doubleValue()), !reverse);
		Vector<Double> coll = ObjectGetter.map( keyvec, (A key) -> coll0.get(key).doubleValue() );
		
		// The prefix sums are written back into coll in place.
		double sum = 0;
		for(int i=0; i < coll.size(); ++i) {
			sum += coll.get(i);
			coll.set(i, sum);
		}
		
  	Line line = line(title, IteratorUtils.rangev(keyvec), (Integer i) -> keyvec.get(i).doubleValue(), (Integer i) -> coll.get(i));
  	line.setColor(cit.next());
  	return line;
	}
  
  
  
  
  
  /**
   * The values are sorted numerically before BinnedHistogram gets them; the binning happens there.
   */
  public <A extends Number> BinnedHistogram hist(String title, Collection<A> coll) {
  	
  	BinnedHistogram hist = check_legend(title, new BinnedHistogram(title, config, null, ObjectGetter.map( NumUtils.sort(ObjectGetter.toVector(coll),  (A a) -> a.doubleValue(), false) , (A a) -> a.doubleValue())));
  	hist.setColor(cit.next());
  	return hist;
  }
  
  





	/**
	 * test title if null -> ignore in legend
	 * @param title
	 * @param plot_element
	 * @return the passed object
	 */
	protected <A extends PlotElement> A check_legend(String title, A plot_element) {
		if(  title != null ) {
  		return plot_element;
  	} else {
  		config.ignoreInLegend(plot_element);
  		return plot_element;
  	}
	}
  
  /**
   * General line form that most others end in: x and y come from the getters in the collection's
   * iteration order. A null title keeps the line out of the legend, and save mode stores the pairs
   * under the title.
   */
  public <C, A extends Number, B extends Number> Line line(String title, Collection<C> coll, NumUtils.NumberGetter<C, A> getter1, NumUtils.NumberGetter<C, B> getter2) {
  	
  	if( save_data ) {
  		XYData d = new XYData();
  		ObjectGetter.apply(coll, (C c) -> d.xydata.add(Pair.create(getter1.get(c).doubleValue(), getter2.get(c).doubleValue())) );
  		plot_element2data.put(title, d);
  	}
  	
  	Line line = check_legend(title, Line.create(title, config, coll, getter1, getter2 ));
  	line.setColor(cit.next());
  	return line;
  }
  
  public <A extends Number> Line idxline(String title,
  		Vector<A> coll) {
  	return idxline(title, coll, (A a) -> a);
	}
  
  /**
   * Uses the same index-based x as vecline.
   */
  public <C, A extends Number > Line idxline(String title,
  		Vector<C> coll, NumUtils.NumberGetter<C, A> getter1) {
  	if( save_data ) {
  		YData d = new YData();
  		ObjectGetter.apply(coll, (C c) -> d.ydata.add(getter1.get(c).doubleValue()) );
  		plot_element2data.put(title, d);
  	}
  	
  	return line(title, ObjectGetter.mapIndex(coll.size(), (Integer i) -> Pair.create(i, getter1.get(coll.get(i)))),  (Pair<Integer,A> p) -> p.getFirst(), (Pair<Integer,A> p) -> p.getSecond());
  	
  }
  
  public <C, A extends Number, B extends Number> ExplicitHistogram expl_histogram(String title, Collection<C> coll, NumUtils.NumberGetter<C, A> getter1, NumUtils.NumberGetter<C, A> getter2) {
  	return expl_histogram(title, coll, getter1, getter2, null);
  }
  
  /**
   * Each element supplies an explicit (x, height) pair rather than raw samples. With
   * additional_ann, its strings label the bars on a custom lower axis at the same x positions,
   * with red and blue passed as axis colors and the labels rotated perpendicular. The bottom
   * margin then grows with the longest label but is capped at 25.
   */
  public <C, A extends Number, B extends Number> ExplicitHistogram expl_histogram(String title, Collection<C> coll, NumUtils.NumberGetter<C, A> getter1, NumUtils.NumberGetter<C, A> getter2, ObjectGetter.MapGetter<C, String > additional_ann) {
  	
  	if( save_data ) {
  		throw new RuntimeException("save data is not yet implemented for plot type!");
  	}
  	
  	Vector<C> vec = ObjectGetter.toVector(coll);
  	Vector<Pair<Double, Double>> coll_transformed = ObjectGetter.map(vec, (C c) -> Pair.create(getter1.get(c).doubleValue(), getter2.get(c).doubleValue()) );
  	
  	ExplicitHistogram hist = ExplicitHistogram.create(title, config, coll_transformed);
  	hist.setColor(cit.next());
  	
  	

  	// add extra annotation as axis
  	if( additional_ann != null ) {
  		
  		Vector<Double> x = ObjectGetter.map(coll_transformed, (Pair<Double, Double> c2) -> c2.getFirst());
  		Vector<String> labels = ObjectGetter.map( vec, (C c) -> additional_ann.get(c));
  		
  		config.setAxes( new Axis(Axis.SIDE.BELOW, x, labels, true, null, null, null, Color.red, Color.blue, PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS), new Axis(Axis.SIDE.LEFT) );
  		double margin = Math.min( 25,  Rplot.RPlotConfiguration.getLabelWidthInMarginUnits(config, labels) * 1.05);
  		config.setBottomMargin(margin);
  	}
  	
  	
  	return hist;
  }

  /**
   * In save mode the pairs are stored under the title; unlike points(title, coll1, coll2), the
   * title is not passed through check_legend.
   */
  public <C, A extends Number, B extends Number> Points points(String title, Collection<C> coll, NumUtils.NumberGetter<C, A> getter1, NumUtils.NumberGetter<C, B> getter2) {
  	
  	// save data
  	if( save_data ) {
  		XYData d = new XYData();
  		ObjectGetter.apply(coll, (C c) -> { d.xydata.add(Pair.create(getter1.get(c).doubleValue(), getter2.get(c).doubleValue())); });
  		plot_element2data.put(title, d);
  	}
  	
  	Points p = Points.create(title, config, coll, getter1, getter2 );
  	p.setColor(cit.next());
  	return p;
  }
  
  /**
   * Builds the points from the two collections, then attaches the error vectors.
   */
  public <C, A extends Number, B extends Number> Points pointsWithError(String title, Collection<B> coll1, Collection<B> coll2, UPair<Vector<Double>> errors) {
  	
  	Points p = points( title, coll1, coll2 );
  	
  	p.setErrors(errors);
  	
  	return p;
  }

  /**
   * Pairs coll1 and coll2 in iteration order.
   */
  public <C, A extends Number, B extends Number> Points points(String title, Collection<B> coll1, Collection<B> coll2) {
  	
  	if( save_data ) {
  		throw new RuntimeException("save data is not yet implemented for plot type!");
  	}
  	
  	Points p = check_legend(title, new Points(title, config, ObjectGetter.map(coll1, (B b) -> b.doubleValue()), ObjectGetter.map(coll2, (B b) -> b.doubleValue()), null));
  	p.setColor(cit.next());
  	return p;
  }
  
  /**
   * Each UPair supplies x as its first value and y as its second.
   */
  public <A extends Number> Points points(String title, Collection<UPair<A>> coll) {
  	return points(title, coll, (UPair<A> c) -> c.getFirst(), (UPair<A> c) -> c.getSecond() );
  }
  
  /**
   * A non-positive bin count means one bin per value.
   */
  public <A extends Number> Line cumhist(String title, Collection<A> coll,
			int hist_bins) {
  	
		return cumhist(title, coll, (hist_bins > 0 ? hist_bins : coll.size()), false, false);
	}
  
  
  
  public <C, A extends Number> Line cumhist(String title, Collection<C> coll, NumUtils.NumberGetter<C,A> gett,
  		int hist_bins) {
		return cumhist(title, coll, gett, hist_bins, false,false);
	}
  
  public <C, A extends Number> Line cumhist(String title, Collection<C> coll, NumUtils.NumberGetter<C,A> gett,
  		int hist_bins, boolean reverse) {
		return cumhist(title, coll, gett, hist_bins, reverse,false);
	}
  

  public <C, A extends Number> Line cumhist(String title, Collection<C> coll, NumUtils.NumberGetter<C,A> gett,
  		int hist_bins, boolean reverse, boolean relative) {
		return cumhist(title, ObjectGetter.map( coll, c -> gett.get(c)), hist_bins, reverse, relative);
	}
  
  /**
   * Static pass-through to NumUtils, so callers can get the (x, y) pairs a histogram line would
   * draw without plotting anything.
   */
  public static <A extends Number> Vector<Pair<Double,Double>> getHistogramInfo(Collection<A> coll, int nbins, boolean cumhist, boolean reverse, boolean relative) {
    return NumUtils.getHistogramInfo(coll, nbins, cumhist, reverse, relative);
  }

	/**
	 * Uses one bin per value but at most 1000 bins.
	 */
	public <A extends Number> Line cumhist(String title, Collection<A> coll,
			boolean reverse) {
		
		return cumhist(title, coll, Math.min(1000,coll.size()), reverse, false);
	}

  /**
   * Returns null and draws nothing for an empty collection. Otherwise the cumulative (x, y) pairs
   * from getHistogramInfo become a line, and in save mode those same pairs are stored.
   */
  public <A extends Number> Line cumhist(String title, Collection<A> coll,
					int nbins, boolean reverse, boolean relative) {
  	if(coll.size() == 0)
  		return null;
  	
  	Vector<Pair<Double,Double>> info = getHistogramInfo( coll,  nbins, true, reverse, relative );
  	
  	if( save_data ) {
  		XYData d = new XYData();
  		d.xydata = info;
  		plot_element2data.put(title, d);
  	}
  	
  	return this.line(title, info, (Pair<Double,Double> p) -> p.getFirst(), (Pair<Double,Double> p) -> p.getSecond());
	}

	public <A extends Number> CumulativeHistogram cumhist(String title,
			Collection<A> coll) {
		return cumhist(title, coll, (A a) -> a );
	}
	
	/**
	 * Hands the raw values to CumulativeHistogram and applies setPercentage(false).
	 */
	public <C, A extends Number> CumulativeHistogram cumhist(String title,
			Collection<C> coll, NumUtils.NumberGetter<C, A> getter1) {

  	CumulativeHistogram hist = check_legend(title, new CumulativeHistogram( title, config , null, ObjectGetter.map(coll, c -> getter1.get(c))));
  	
  	if( save_data ) {
  		YData d = new YData();
  		ObjectGetter.apply(coll, (C c) -> d.ydata.add(getter1.get(c).doubleValue()) );
  		plot_element2data.put(title, d);
  	}
  	
  	hist.setPercentage(false);
  	hist.setColor(cit.next());
  	return hist;
  }
  

  /**
   * In save mode the raw values are recorded before the empty check, so an empty collection still
   * leaves an empty entry under the title while the method returns null.
   */
  public <A extends Number> Line hist(String title, Collection<A> coll,
  		int nbins, boolean reverse, boolean relative) {
  	if( save_data ) {
  		YData d = new YData();
  		ObjectGetter.apply(coll, (A c) -> d.ydata.add(c.doubleValue()));
  		plot_element2data.put(title, d);
  	}
  	
  	if(coll.size() == 0)
  		return null;
  	
  	return this.line(title, getHistogramInfo(coll, nbins, false, reverse, relative), (Pair<Double,Double> p) -> p.getFirst(), (Pair<Double,Double> p) -> p.getSecond());
  }
  
  
  public <C, A extends Number> BinnedHistogram hist(String title, Collection<C> coll, NumUtils.NumberGetter<C, A> getter1, NumUtils.NumberGetter<C, A> getter2) {

  	if( save_data ) {
  		throw new RuntimeException("save data is not yet implemented for plot type!");
  	}
  	
  	BinnedHistogram hist = check_legend(title, new BinnedHistogram( title, config , null, ObjectGetter.map(coll, c -> getter1.get(c) )));

  	hist.setColor(cit.next());
  	return hist;
  }
  
  /**
   * Like cumhist with a getter, but with setLessThen(true); nothing is returned, so the element is
   * reachable only through config.
   */
  public <C, A extends Number> void rev_cumhist(String title, Collection<C> coll, NumUtils.NumberGetter<C, A> getter1) {
  	if( save_data ) {
  		throw new RuntimeException("save data is not yet implemented for plot type!");
  	}
  	CumulativeHistogram hist = check_legend(title, new CumulativeHistogram( title, config , null, ObjectGetter.map(coll, c -> getter1.get(c) )));
  	hist.setLessThen(true);
  	hist.setColor(cit.next());
	}
  
  

  
  public <A extends Number, B extends Number, C> Points scatter(String title,
			Collection<C> coll, NumUtils.NumberGetter<C, A> getter1, NumUtils.NumberGetter<C, B> getter2) {
  	return scatter(title, coll, null, getter1, getter2);
	}
  
  /**
   * In save mode only a warning is printed; abline data is never stored.
   */
  public Abline abline(String title, Double x1, Double y1, Double x2, Double y2) {
  	if( save_data ) {
  		System.err.println("ABLINE WILL NOT BE SAVED");
  	}
  	Abline a = new Abline(title, config, x1, y1, x2, y2);
  	a.setColor( cit.next() );
  	return a;
  }

	/**
	 * A non-null abline value adds an Abline built with 0. and that value before the points are
	 * created; the Abline object itself is not kept here.
	 */
	public <A extends Number, B extends Number, C> Points scatter(String title,
			Collection<C> coll, Double abline, NumUtils.NumberGetter<C, A> getter1, NumUtils.NumberGetter<C, B> getter2) {

	
  	if( save_data ) {
  		XYData d = new XYData();
  		ObjectGetter.apply(coll, (C c) -> { d.xydata.add(Pair.create(getter1.get(c).doubleValue(), getter2.get(c).doubleValue())); });
  		plot_element2data.put(title, d);
  	}
  	
  	if( abline != null ) {
  		new Abline("", config, (Vector<Double>)null, null, 0., abline);
  	}
  	
  	Points p = Points.create(title, config, coll, getter1, getter2 );
  	p.setColor(cit.next());
  	return p;
	}
	
  public <A extends Number, B extends Number, C> DensityScatter2 dens_scatter2(String title,
			Collection<C> coll, NumUtils.NumberGetter<C, A> getter1, NumUtils.NumberGetter<C, B> getter2) {
	 	return dens_scatter2(title, ObjectGetter.map(coll, (C c) -> getter1.get(c)), ObjectGetter.map(coll, (C c) -> getter2.get(c)));
	}
  
  
  public <A extends Number, B extends Number, C> ContourPlot contourPlot(String title,
			Collection<C> coll, NumUtils.NumberGetter<C, A> getter1, NumUtils.NumberGetter<C, B> getter2) {
	 	return contourPlot(title, ObjectGetter.map(coll, (C c) -> getter1.get(c)), ObjectGetter.map(coll, (C c) -> getter2.get(c)));
	}
  
  

  public <A extends Number, B extends Number> ContourPlot contourPlot(String title,
  		Vector<A> x, Vector<B> y ) {
  	return new ContourPlot(title, config, x, y, null);
	}
  
  public <A extends Number, B extends Number> DensityScatter2 dens_scatter2(String title,
  		Vector<A> x, Vector<B> y ) {
	 	return new DensityScatter2(title, config, x, y, null);
	}
  
  public <A extends Number, B extends Number, C> DensityScatter dens_scatter(String title, Collection<C> coll, NumUtils.NumberGetter<C,A> getter1,  NumUtils.NumberGetter<C,B> getter2) {
  	return dens_scatter(title, coll, null, getter1, getter2);
  }

	public <A extends Number, B extends Number, C> DensityScatter dens_scatter(String title, Collection<C> coll, Double mean, NumUtils.NumberGetter<C,A> getter1,  NumUtils.NumberGetter<C,B> getter2) {

  	if( save_data ) {
  		throw new RuntimeException("save data is not yet implemented for plot type!");
  	}

  	Points.create(title, config, coll, getter1, getter2 );
  	DensityScatter scatter = new DensityScatter(title, config, ObjectGetter.map( coll,  (C c) -> getter1.get(c) ), ObjectGetter.map(coll, (C c) -> getter2.get(c)) , null );
  	scatter.setColor(cit.next());
  	return scatter;
	}
	
	/**
	 * Custom axis with Line.STYLE.CONTINUOUS, two factors of 1 and black for both colors.
	 */
	public void setAxis(Axis.SIDE side, Vector<Double> pos, Vector<String> labels, PlotConfiguration.LABEL_ROTATION lab) {
		config.setAxis(new  Axis(side, pos, labels, true, Line.STYLE.CONTINUOUS, 1., 1. , Color.black, Color.black, lab));
	}
	
	public void setAxis(Axis.SIDE side) {
		config.setAxis(new  Axis(side));
	}
	
	
	/**
	 * Sizes the plot at 40 pixels per bar with a floor of 300, then calls reset(). Because reset()
	 * replaces config and the session, any element added before this call is dropped from the next
	 * image. Example: 10 bars give width 400, and 5 bars give 300. Each bar takes its own color
	 * from the fresh sequence.
	 */
	public <A, B extends Number> Barplot simple_barplot(String title, Collection<A> arg, ObjectGetter.MapGetter<A, String > getter1, ObjectGetter.MapGetter<A, B> getter2) {
  	if( save_data ) {
  		throw new RuntimeException("save data is not yet implemented for plot type!");
  	}
		
  	auto_width = Math.max( 300 , 40*arg.size());
  	
  	reset();
  	config.setXlabel("");
  	Barplot bp = Barplot.createFromCategoryCounts(title, config, arg, getter1, getter2);
  	bp.setLabelRotation(PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS);
  	bp.setColors( ObjectGetter.map(arg, (A a) -> cit.next()).toArray(new Color[0]) );
  	bp.autoAdjustBottomMargin(config);
  	return bp;
	}
	
	
	
	/**
	 * v only fixes the builder's number type; its value is not read.
	 */
	public <A extends Number> BarPlotBuilder<A> barplot(String title, A v) {
  	if( save_data ) {
  		throw new RuntimeException("save data is not yet implemented for plot type!");
  	}
  	return new BarPlotBuilder<A>(title);
	}
	
	public BoxPlotBuilder buildBoxPlot() {
  	if( save_data ) {
  		throw new RuntimeException("save data is not yet implemented for plot type!");
  	}
  	return new BoxPlotBuilder();
	}
	
	/**
	 * Both factories pass null, and the HeatMapBuilder constructor does not keep its argument, so
	 * setPlotCreator is the way to attach a creator.
	 */
	public static <A extends Number> HeatMapBuilder<A> getHeatMapBuilderMultiPlot(A v) {
  	return new HeatMapBuilder<A>(null);
	}
	
	public static <A extends Number> HeatMapBuilder<A> getHeatMapBuilder(A v) {
		return new HeatMapBuilder<A>(null);
	}
	
	
	/**
	 * Collects boxes as parallel lists of label, quantile vector and color. getPlot turns them
	 * into a Boxplot on the outer creator's config and moves the labels into the outer creator's
	 * custom x tics.
	 */
	public class BoxPlotBuilder {
		Vector<String> labels = new Vector<String>();
  	Vector<Vector<Double>> qv = new Vector<Vector<Double>>();
  	Vector<Color> colors = new Vector<Color>();
		Vector<String> legends = new Vector<String>();
  	boolean label_rotated = true;
  	/**
  	 * A color sequence separate from the outer creator's; the constructor skips its first color.
  	 */
  	Iterator<Color> cit = ColorManager.getColorIterator();
		
  	public BoxPlotBuilder() {
  		cit.next();
  	}
  	
  	
  	public <A extends Number> BoxPlotBuilder addBox(String label, Vector<A> v) {
  		return addBox(label, v, cit.next());
  	}
  	public <A extends Number> BoxPlotBuilder addBox(String label, Vector<A> v, Color c) {
  		return addBox(label, null, v, c, true);
  		
  	}
  	
  	 /**
  	  * legends holds only the non-null legend entries, in order. When show_label is false, a null
  	  * label is stored, and that box gets no tic.
  	  */
  	 public <A extends Number> BoxPlotBuilder addBox(String _label, String legend, Vector<A> v, Color c, boolean show_label) {
     	if( legend != null )
     		legends.add(legend);
     	labels.add(show_label ? _label : null);
     	qv.add(ObjectGetter.convert(v));
     	colors.add(c);
     	return this;
  	}
  	
  	
  	public void setLabelRotated(boolean b) {
  		this.label_rotated = b;
  	}
		
		public Boxplot getPlot() {
			return getPlot(null);
		}
  	/**
  	 * The Boxplot itself gets empty labels and no axes. The real labels are drawn through the
  	 * outer xtics, with the i-th box at position i+1.
  	 */
  	public Boxplot getPlot(String legend_position) {
    	Boxplot boxp = new Boxplot("", PlotCreator.this.config, null, ObjectGetter.map(labels, (String s) -> ""), qv.toArray(new Vector[0]));
   
    	boxp.setColors(colors);
    	
    	boxp.setAxes(false);
    	
    	if( label_rotated ) {
    	}
    		
    	if(labels.size() > 0) {
    		
    		// widen the bottom margin for labels longer than 8 characters
    		double xtics_margin_dfact = Math.max( NumUtils.max( ObjectGetter.filter_and_map(labels, (String s) -> s != null, (String s) -> s.length()) ) - 8 , 0) / 10.;
    		// Example: a longest label of 13 characters gives (13-8)/10 = 0.5 and a factor of
    		// 1.55, while labels of up to 8 characters keep 1.05.
    		boxp.autoAdjustBottomMargin(PlotCreator.this.config, 1.05 + xtics_margin_dfact);
    		
	    	Vector<Pair<Double,String>> xtics = new Vector<Pair<Double,String>>();
	    	for(int i=0; i < labels.size(); ++i) {
	    		if( labels.get(i) == null || labels.get(i).length() == 0)
	    			continue;
	    		xtics.add(Pair.create((double)(i+1), labels.get(i)));
	    	}
	    	// Sets cex on the outer creator's current session now; getImageData also sends its own
	    	// par(cex) after plotting.
	    	PlotCreator.this.rsession.invokeCommand(String.format("par(cex=%.3f);", PlotCreator.this.xtics_scale ), true, true);
	    	PlotCreator.this.setXTics(xtics);
	    	PlotCreator.this.setXticsVertical(label_rotated);
    		
    	}
    	
    	
    	// A legend needs both a position and at least one legend entry from addBox.
    	if( legend_position != null && legends.size() > 0 ) {
    		PlotCreator.this.config.configureLegend(legend_position, legends, "");
    	}
    	
  		return boxp;
  	}
  	
  	/**
  	 * Builds the plot without a legend position, keeps it in the outer boxp field and writes the
  	 * outer creator's image to f.
  	 */
  	public void writePlotFile(File f) {
    	PlotCreator.this.boxp = getPlot();
    	PlotCreator.this.writeImage(f);
  	}
  	
  	public BufferedImage plot() {
  		return plot((String) null);
  	}
  	
  	public BufferedImage plot( String legend_position ) {
  		return plot(getPlot(legend_position));
  	}
  	
  	/**
  	 * The image comes from the outer creator, which draws what is on its config, including the
  	 * Boxplot built by getPlot.
  	 */
  	public BufferedImage plot( Boxplot boxp ) {
    	return PlotCreator.this.getImage();
  	}
		
	}
	

  /**
   * Collects (row, column) to value cells and turns them into a Barplot on the outer config in
   * compile().
   */
  public class BarPlotBuilder<A extends Number> {
  	Logger log = LogConfig.getLogger();
  	
  	/**
  	 * Each entry is ((row, column), value) in insertion order; adding the same cell twice keeps
  	 * both entries.
  	 */
  	public Vector<Pair<Pair<String, String>, Object>> col2row2value = new Vector<Pair<Pair<String,String>,Object>>(); // row, col
  	
  	boolean besides = true;
  	String name;
		A defaultValue = null;
  	public BarPlotBuilder(String name) {
  		this.name = name;
  	}

  	public BarPlotBuilder add(String s_row, String s_col, A val) {
  		
  		col2row2value.add( Pair.create( Pair.create(s_row, s_col), val ));
  		return this;
  	}
		/**
		 * Adds one cell per element with an empty column name, giving a single series.
		 */
		public <B> BarPlotBuilder addSimple(Vector<B> elems, ObjectGetter.MapGetter<B, String> getter_row, ObjectGetter.MapGetter<B, A> getter_value) {
			ObjectGetter.apply(elems,  (B e) -> { this.add(getter_row.get(e), "", getter_value.get(e) );  } );
			return this;
		}
  	
  	/**
  	 * default value for missing col row entries
  	 * @param defaultValue
  	 */
		public void setDefaultValue(A defaultValue) {
			this.defaultValue = defaultValue;
		}

  	/**
  	 * Bars are placed beside each other by default; stacked means the opposite.
  	 */
  	public void setStacked( boolean stacked)  {
  		besides = !stacked;
  	}
  	
  	public Barplot compile() {
  		return compile("bottomleft");
  	}
  	
  	public Barplot compile(String legend_pos) {
  		return compile(legend_pos, null);
  	}
  	
  	/**
  	 * Without cols, one color per distinct column name is taken from the outer creator's sequence;
  	 * with cols, only the Color halves are used, in the given order. A null legend_pos leaves the
  	 * legend setup unchanged.
  	 */
  	public Barplot compile( String legend_pos , Vector<Pair<String,Color>> cols) {
  		
  		log.info("will do barplot: %s\n", col2row2value);
  		
  		
  		Barplot bplot = new Barplot(name, PlotCreator.this.config, col2row2value, defaultValue);
  		bplot.setBesides(besides);
  		
  		bplot.setLabelRotation(PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS);
  		
  		if( legend_pos != null )
  			PlotCreator.this.config.configureLegend( legend_pos );
  		
  		PlotCreator.this.config.setXlabel("");
  		
  		HashSet<String> add_names = ObjectGetter.mapToSet( col2row2value, (Pair<Pair<String,String>,Object> v) -> v.getFirst().getSecond() );
  		bplot.setColor( cols == null ? ObjectGetter.map( add_names , (String s) -> PlotCreator.this.cit.next() ) : ObjectGetter.map( cols, p -> p.getSecond()  ) );
  		
  		bplot.autoAdjustBottomMargin(PlotCreator.this.config);
  		return bplot;
  	}
  	
  }
  
  /**
   * Demo that writes every example to plotTestDir as .script, .png and .ps files and shows the
   * collected images. Each writeInMultipleFormats call comes right before the image call that
   * fills those files.
   */
  public static void alexExamples() {
  	
  	
  	String outdir_fn = "plotTestDir";
  	File dest_d = new File(outdir_fn);
  	dest_d.mkdirs();
  	
  	PlotCreator pc = new PlotCreator();
  	
  	Vector<BufferedImage> tmp_imgs = new Vector<BufferedImage>();
  	
  	int c = 0;
  	
  	{
    	
    	BoxPlotBuilder boxPlotBuilder = pc.buildBoxPlot();
    	
    	Iterator<Color> cit = ColorManager.getColorIterator();
    	// Three shared colors, one per box position j, so a series has the same color in every
    	// group.
    	Vector<Color> colors = ObjectGetter.mapIndex(3, (Integer i) -> cit.next() );
    	
    	for(int i=0; i < 5; ++i) {
    		for(int j=0; j < 3; ++j) {
	    		Double alpha = Math.random();
	    		// Each box gets the quantiles of 1000 uniform samples shifted by a random offset.
	    		// Only the middle box of a group shows its group label, and only the first group
	    		// adds the legend entries j:0 to j:2.
	    		boxPlotBuilder.addBox("i:"+i , i==0 ? "j:"+j : null , NumUtils.getNumInfo(ObjectGetter.mapIndex( 1000 , (Integer i2) -> ( alpha +  Math.random() ))).quantiles, colors.get(j), j==1);
    		}
    	}
    	pc.setLabels("", "fc",null);
    	
    	pc.writeInMultipleFormats(new File(dest_d , String.format("test%02d", ++c)));
    	
    	tmp_imgs.add(boxPlotBuilder.plot("top"));
  	}
  	
  	{
  		// Rows 0 to 2 and columns 0 to 9 with random counts below 20, stacked.
  		BarPlotBuilder bp = pc.barplot("", 0);
  		
  		for(int p=0; p < 10; ++p) {
	  		for(int q=0; q < 3; ++q) {
	  			bp.add("" + q,p + "", (int)(Math.random()*20.) );
	  		}
  		}
  		
  		bp.setStacked(true);
  		bp.compile("topright");
  		
    	pc.writeInMultipleFormats(new File(dest_d , String.format("test%02d", ++c)));
  		
  		
  		tmp_imgs.add( pc.getImage() );
  		ImageUtils.showImage("what", ImageUtils.concat(tmp_imgs));
  	}
  	
		{
			
			// example 0 -- histogram
			{
		  	// Beta(10, 24) and Beta(1, 2.4) samples, 100000 of each, drawn as relative histograms
		  	// with 120 bins.
		  	double a = 10;
		  	double b = 24;
		  	
		  	BetaDistribution beta = new BetaDistribution(a,b);
		  	Vector<Double> coll = ObjectGetter.mapIndex(100000, i -> beta.sample());
		  	
		  	// histogram
		  	pc.hist(String.format("%2.2f vs %2.2f",a,b), coll, 120, false, true);
		  	
		  	BetaDistribution beta2 = new BetaDistribution(1.0, 2.4);
		  	pc.hist("1.0 vs 2.4", ObjectGetter.mapIndex(100000, i -> beta2.sample()), 120, false, true);
		  	
		  	
		  	pc.setLabels("a","b","topright");
		  	
		  	pc.writeInMultipleFormats(new File(dest_d , String.format("test%02d", ++c)));
		  	tmp_imgs.add( pc.getImage() );
			}
	  	
	  	// example simple barplot
	  	{
	  		pc.simple_barplot("", ObjectGetter.mapIndex(10, (Integer i) -> Pair.create("c"+(i+1), Math.random()*100.) ), (Pair<String,Double> p) -> p.getFirst(), (Pair<String,Double> p) -> p.getSecond());
	  		pc.setTitle("simple barplot");
	  		pc.setLabels("","some percentage", null);
	  		
	    	pc.writeInMultipleFormats(new File(dest_d , String.format("test%02d", ++c)));
	  		
	  		tmp_imgs.add( pc.getImage() );
	  	}
	  	
	
	  	
	  	// example 1 -- heatmap
	  	{
	  		// The heat map renders in its own session and only reads pc's pending formats.
	  		HeatMapBuilder<Double> hmb = PlotCreator.getHeatMapBuilderMultiPlot(0.);
	  		hmb.setPlotCreator(pc);
	  		NormalDistribution n1 = new NormalDistribution(100,20);
	  		NormalDistribution n2 = new NormalDistribution(50,10);
	  		Vector<Pair<String, Double>> coll = ObjectGetter.mapIndex( 5 , (Integer k) -> Pair.create( "nd1."+k , n1.sample() ));
	  		coll.addAll(ObjectGetter.mapIndex( 5 , (Integer k) -> Pair.create( "nd2." + k , n2.sample() ) ));
	  		
	  		
	  		// Diagonal cells are 0; then every pair gets the absolute difference of its samples,
	  		// in both orientations through addcolflip.
	  		ObjectGetter.apply(coll, (Pair<String, Double> p) -> { hmb.addValue(p.getFirst(), p.getFirst(), 0.); });
	  		
	  		ObjectGetter.apply(ObjectGetter.getPairs(coll, true), (Pair<Pair<String, Double>, Pair<String, Double>> p) -> hmb.addValue(p.getFirst().getFirst(), p.getSecond().getFirst(), Math.abs(p.getFirst().getSecond() - p.getSecond().getSecond()), true) );
	  		
	    	pc.writeInMultipleFormats(new File(dest_d , String.format("test%02d", ++c)));
	  		
	  		
	  		tmp_imgs.add( hmb.getImage() );
	  	}
	  	
	  	// example 2 -- cumulative histogram
	  	{
	  		NormalDistribution norm = new NormalDistribution(100,20);
	  		
	  		Vector<Double> coll = ObjectGetter.mapIndex(10000, i -> norm.sample());
	  		
	  		// Forward and reverse absolute cumulative histograms with one bin per sample; the
	  		// second image repeats them with relative set to true.
	  		pc.cumhist("cumhist", coll, coll.size(), false, false);
	  		pc.cumhist("rev-cumhist", coll, coll.size(), true, false);
	  		
	  		pc.setTitle("cumhists absolute");
	  		pc.setLabels("normal distrib value", "freq", "right");
	  		
	  		pc.writeInMultipleFormats(new File(dest_d , String.format("test%02d", ++c)));
	  		tmp_imgs.add( pc.getImage() );
	  		
	  		pc.cumhist("relative cumhist", coll, coll.size(), false, true);
	  		pc.cumhist("rev-cumhist", coll, coll.size(), true, true);
	  		
	  		pc.setTitle("cumhists relative");
	  		pc.setLabels("normal distrib value", "freq", "right");
	  		
	  		pc.writeInMultipleFormats(new File(dest_d , String.format("test%02d", ++c)));
	  		tmp_imgs.add( pc.getImage() );
	  	}
	  	
	  	// example 3 -- simple x vs y plot 
	  	{
	  		NormalDistribution norm1 = new NormalDistribution(100,20);
	  		NormalDistribution norm2 = new NormalDistribution(50,10);
	  		
	  		Vector<Double> coll1 = ObjectGetter.mapIndex(10000, i -> norm1.sample());
	  		Vector<Double> coll2 = ObjectGetter.mapIndex(10000, i -> norm2.sample());
	  		
	  		// Points are paired by index 0 to 9999, and the non-null abline argument 1. adds an
	  		// Abline.
	  		pc.scatter("", IteratorUtils.rangev(coll1.size()), 1., (Integer i) -> coll1.get(i), (Integer i) -> coll2.get(i));
	  		
	  		
	  		pc.setTitle("scatter plot");
	  		pc.setLabels("normal 100,20", "normal 50, 10",null);
	  		
	  		pc.writeInMultipleFormats(new File(dest_d , String.format("test%02d", ++c)));
	  		tmp_imgs.add( pc.getImage() );
	  		
	  		
	  		pc.dens_scatter("", IteratorUtils.rangev(coll1.size()), (Integer i) -> coll1.get(i), (Integer i) -> coll2.get(i));
	  		
	  		pc.setTitle("density scatter plot");
	  		pc.setLabels("normal 100,20", "normal 50, 10",null);
	  		
	  		pc.writeInMultipleFormats(new File(dest_d , String.format("test%02d", ++c)));
	  		tmp_imgs.add( pc.getImage() );
			}
			
			
			// histograms with explicit bin sizes
			{
				NormalDistribution norm1 = new NormalDistribution(100,20);
				double binsize = 10;
				double start = 40;
				int nbins = 12;
				
				// Bin i covers 40+10i to 40+10(i+1), and its height is the normal distribution's
				// probability in that range; the 12 bins span 40 to 160.
				Vector<UPair<Double>> coll1 = ObjectGetter.mapIndex( nbins  , (Integer i) -> UPair.createU( start + i*binsize , norm1.cumulativeProbability( start + i*binsize, start + (i+1)*binsize ) ));
				
				
				NormalDistribution norm2 = new NormalDistribution(50,10);
				Vector<UPair<Double>> coll2 = ObjectGetter.mapIndex( nbins , (Integer i) -> UPair.createU( start + i*binsize , norm2.cumulativeProbability( start + i*binsize, start + (i+1)*binsize ) ));
				
				// nd1 is drawn 5 units to the right, at the bin centres, and labelled step: 0 to
				// step: 11 from (x - start) / binsize on the unshifted x; nd2 sits at the bin
				// starts.
				pc.expl_histogram("nd1",coll1, (UPair<Double> p) -> p.getFirst()+5 , (UPair<Double> p) -> p.getSecond(), (UPair<Double> p)-> String.format("step: %.0f", (p.getFirst()-start)/binsize));
				pc.expl_histogram("nd2", coll2, (UPair<Double> p) -> p.getFirst() , (UPair<Double> p) -> p.getSecond());
				
				pc.setLabels("", "cum prob in "+binsize+" ranges", "top");
				
				
				pc.writeInMultipleFormats(new File(dest_d , String.format("test%02d", ++c)));
				tmp_imgs.add( pc.getImage() );
			}

  	}
  	
		ImageUtils.showImage("test plots", ImageUtils.vconcat(tmp_imgs));
  }
  
	public static void main(String[] args) {
		alexExamples();
	}
  
  
  /**
   * Writes one tab-separated file per element inside outdir/title_save_data: a header x<xlabel>
   * y<ylabel>, then one %f line per pair. mkdir creates only one directory level.
   */
  void writeData(String title, File outdir, XYData data){
  	final String xlabel = config.xlabel;
  	final String ylabel = config.ylabel;
  	
  	File dir = new File(outdir, this.title_save_data);
  	dir.mkdir();
  	
  	PrintWriter pw = FileUtils.getWriter(new File(dir, title.replaceAll("\\s+", "_" ))  );
  	
  	pw.printf("x%s\ty%s\n", xlabel, ylabel);
  	ObjectGetter.apply(data.xydata,  (Pair<Double,Double> p) -> { pw.printf("%f\t%f\n", p.getFirst(), p.getSecond()); } );
  	pw.close();
  	
  }
  
  /**
   * Same layout with a single y column and the header y.
   */
  void writeData(String title, File outdir, YData data){
  	final String ylabel = config.ylabel;
  	
  	File dir = new File(outdir, this.title_save_data);
  	dir.mkdir();
  	
  	PrintWriter pw = FileUtils.getWriter(new File(dir, title.replaceAll("\\s+", "_" ))  );
  	
  	pw.printf("y\n");
  	ObjectGetter.apply(data.ydata,  (Double y) -> { pw.printf("%f\n", y); } );
  	pw.close();
  	
  }

	/**
	 * Tells writeData(File) which writer a stored entry needs.
	 */
	enum PLOTTYPE {
  	XYTYPE, YTYPE
  };
  
  static class PlotData {
  	PLOTTYPE plottype;
  }
  
  /**
   * The constructor sets XYTYPE, so the switch in writeData(File) picks the XY writer for this
   * class.
   */
  static class XYData extends PlotData {
  	Vector<Pair<Double,Double>> xydata = new Vector<Pair<Double,Double>>();
  	public XYData() { plottype = PLOTTYPE.XYTYPE; }
  }
  
  
  static class YData extends PlotData {
  	Vector<Double> ydata = new Vector<Double>();
  	public YData() { plottype = PLOTTYPE.YTYPE; }
  }

  /**
   * write plot to directory
   * @param outdir
   */
	public void writeData(File outdir) {
		// Does nothing unless save mode is on.
		if( !save_data )
			return;
		
		this.write_outdir = outdir;
		
		
		// A missing title, or one without any letter, becomes unnamed_plot_N, where N counts the
		// names in outdir that contain unnamed_plot. Example: two such entries already there give
		// unnamed_plot_2.
		if( title_save_data == null || !title_save_data.matches(".*[a-zA-Z]+.*") ) {
			int cnt = 0;
			String[] files = outdir.list();
			for(String s : files)
				if(s.contains("unnamed_plot"))
					++cnt;
			
			title_save_data = String.format("unnamed_plot_%d", cnt);
		}
		int cnt = 0;
		
		for( Map.Entry<String,PlotData> elem : plot_element2data.entrySet() ) {
			cnt++;
			// Null or empty titles become unnamedxy_N, where N is the entry's position in the
			// map's iteration order, starting at 1.
			String title = (elem.getKey() == null || elem.getKey().length() == 0) ? String.format("unnamedxy_%d"  , cnt) : elem.getKey();
			
			switch( elem.getValue().plottype ) {
			case XYTYPE:
				writeData(title, outdir, (XYData)elem.getValue() );
				break;
			case YTYPE:
				writeData(title, outdir, (YData)elem.getValue() );
				break;
			}
		}
		
		// Cleared after writing, so the next plot starts with no saved data; title_save_data is
		// kept.
		plot_element2data.clear();
		
	}

	
	/**
	 * Collects (row, column) to value cells and renders them with gplots heatmap.2 in a session of
	 * its own, independent of the creator's config.
	 */
	public static class HeatMapBuilder<A extends Number> {
  	Logger log = LogConfig.getLogger();
  	
		PlotCreator pc;
		int width = 1200;
		int height =  1200;

		/**
		 * Number of steps in R's heat.colors palette.
		 */
		int num_colors = 60;

		/**
		 * Value written for any row/column combination that has no cell.
		 */
		double missing_value = 0.;
		
	  public HeatMapBuilder(PlotCreator creator) {
	  }
		
	  public HeatMapBuilder() {
	  	// do nothing
	  }
		
		public void setPlotCreator(PlotCreator pc) {
			this.pc = pc;

		}
		
		/**
		 * no_cluster turns the dendrograms off (dendrogram='none') and adds Rowv/Colv FALSE for
		 * each of cluster_row and cluster_col that is true; a false cluster_col or cluster_row
		 * adds Colv=NA or Rowv=NA instead.
		 */
		boolean no_cluster = false;
		public boolean cluster_col = true;
		public boolean cluster_row = true;
		
		public void setLabels(boolean rows, boolean cols) {
			showlabels = UPair.createU(rows, cols);
		}
		
		public void setDendogram(boolean rows, boolean cols) {
			showdendogram = UPair.createU(rows, cols);
		}

		public void setCluster(boolean b) {
			no_cluster = !b;
		}
		
		public void setTickSize(double cellnote_size_row, double cellnote_size_col) {
			this.cell_row_size = cellnote_size_row;
  		this.cell_col_size = cellnote_size_col;
		}

		public void setSize(int i, int j) {
			width = i;
			height = j;
		}
		
		String title = null;
		public  void setTitle(String arg, Object ...args) {	title = String.format(arg, args); }
		
  	/**
  	 * Keyed by (row, column); adding the same cell again replaces its value.
  	 */
  	HashMap<UPair<String>, A> values = new HashMap<UPair<String>, A>();
  	/**
  	 * When null, getImage fills them with the sorted distinct row and column keys and keeps them,
  	 * so later calls reuse those names even if new cells were added.
  	 */
  	Vector<String> rownames = null, colnames = null;
  	
  	/**
  	 * Passed to heatmap.2 as colRow/colCol when set.
  	 */
  	Vector<Integer> rowcolors = null, colcolors = null;
  	
  	
  	double cell_row_size = 1., cell_col_size = 1.;
  	UPair<Boolean> showlabels = UPair.createU(true,true);
  	UPair<Boolean> showdendogram = UPair.createU(true,true);
		
  	

  	public void setRownames(Vector<String> rownames_) {
  		this.rownames = rownames_;
  	}
  	
  	public void setColnames(Vector<String> colnames_) {
  		this.colnames = colnames_;
  	}
  	
  	public void setRowColors(Vector<Integer> colors) {
  		this.rowcolors = colors;
  	}
  	
  	public void setColColors(Vector<Integer> colors) {
  		this.colcolors = colors;
  	}
  	
  	/**
  	 * addcolflip also stores the value at (col, row), making the matrix symmetric for that pair.
  	 */
  	public void addValue( String row, String col, A value, boolean addcolflip ) {
  		values.put( UPair.createU(row, col), value);
  		if( !addcolflip )
  			return;
  		values.put( UPair.createU(col,row), value);

  	}
  	
  	public void addValue( String row, String col, A value ) {
  		addValue(row,col,value,false);
  	}
  	
  	/**
  	 * Expects a data frame named data in the session. Loads gplots, defines color.palette and
  	 * sends one heatmap.2 call whose options come from the builder's flags.
  	 */
  	void writeCommands(Object[][] vals, Rsession session, boolean write_commands) {
  		// load required library
			session.invokeCommand("library(\"gplots\")", true, true);

			session.invokeCommand(String.format("color.palette=heat.colors(%d); ", num_colors), true, true);
			
			// compose the options of the heatmap call
			StringBuffer sub_calls = new StringBuffer();
			
			if( !cluster_col ) sub_calls.append(", Colv=NA");
			if( !cluster_row ) sub_calls.append(", Rowv=NA");
			
			if( !showlabels.getFirst() )  sub_calls.append(", labRow=F");
			if( !showlabels.getSecond() )  sub_calls.append(", labCol=F");
			
			// Hiding a dendrogram adds Rowv=F or Colv=F only while that dimension is clustered and
			// no_cluster is off.
			if( !showdendogram.getFirst() && cluster_row && !no_cluster )  sub_calls.append(", Rowv=F");
			if( !showdendogram.getSecond() && cluster_col && !no_cluster )  sub_calls.append(", Colv=F");
			
			sub_calls.append(", trace=\"none\"");
			
			sub_calls.append(", margins=c(25,25)");
			
			
			// Values come from setTickSize; for example setTickSize(1., 0.5) gives
			// cexCol=0.500,cexRow=1.000.
			sub_calls.append(String.format(", cexCol=%2.3f,cexRow=%2.3f", cell_col_size,cell_row_size));
			
			// The title is placed inside double quotes as it is.
			if( title != null  )
				sub_calls.append(", key.title=\"" + title + "\"");
			
			// set color scale
			sub_calls.append(", col=color.palette");
			
			if( rowcolors != null ) sub_calls.append(String.format(",colRow=c(%s)",StringUtils.joinObjects(",", rowcolors)));
			if( colcolors != null ) sub_calls.append(String.format(",colCol=c(%s)",StringUtils.joinObjects(",", colcolors)));
			
			if( no_cluster ) {
				 sub_calls.append(", dendrogram = 'none'" + (cluster_row ? ", Rowv = FALSE" : "") + (cluster_col ? ", Colv = FALSE  " : ""));
			}
			
			session.invokeCommand("heatmap.2(as.matrix(data),"+sub_calls.toString()+")", true, true);
			
			session.executeCommandFile(1200000);
			
  	}
  	
  	
  	public BufferedImage getImage() {
  		return getImage(null);
  	}
  	
  	/**
  	 * Renders into a temporary PNG that is read back and deleted; when f is given, it receives the
  	 * session's command file. With an attached creator that has pending formats, each format is
  	 * rendered first, and a script target collects the command buffer of the final PNG run.
  	 */
  	public BufferedImage getImage(File f) {
  		
  		
  		Object[][] vals = null;
  		File tmpf  = null;
  		
  		try {
  			tmpf = File.createTempFile("heatmap" , ".png");
  		} catch (IOException e) {
  			throw new FRuntimeException("error: %s at creating tmpfile for heatmap", e, e.getMessage() );
  		}
  		
  		tmpf.deleteOnExit();
  		
  		
  		rownames = rownames != null ? rownames : ObjectGetter.toSortedVector( ObjectGetter.mapToSet( values.keySet(), (UPair<String> pq) -> pq.getFirst()), true );
  		colnames = colnames != null ? colnames : ObjectGetter.toSortedVector( ObjectGetter.mapToSet( values.keySet(), (UPair<String> pq) -> pq.getSecond()), true );
  		
  		// vals is indexed [column][row]. Example: rows a and b with column x give vals[0][0] =
  		// cell (a, x) and vals[0][1] = cell (b, x); a missing cell becomes missing_value.
  		vals = new Object[colnames.size()][rownames.size()];
  		for(int i=0; i < rownames.size(); ++i) {
  			for(int j=0; j < colnames.size(); ++j) {
  				Number val = values.get(  UPair.createU(rownames.get(i), colnames.get(j)) );
  				vals[j][i] = val == null ? missing_value : val.doubleValue();
  			}
  		}

  		
  		Rsession session = new Rsession();
  		PrintWriter script_writer = null;
  		
  		try {
  			
	  		// R warnings are discarded.
	  		session.setWarnHandler( (String str) -> { });
	  		
	  		log.debug("heatmap: pc: %s mult formats: %s width: %d height: %d\n", pc, pc == null ? null: pc.multi_formats, width, height);
  			
  			
	  		// pc.multi_formats is read but not cleared here; it stays set until the creator's next
	  		// getImageData.
	  		if( pc != null && pc.multi_formats != null ) {
	  			
	  			for(Pair<File, Rplot.DEVICE> p : pc.multi_formats  ) {

	  	  		// The data frame is assigned again before each target is drawn.
	  	  		session.assignDataFrame("data", vals, colnames.toArray(new String[0]), rownames.toArray(new String[0]) );

	  				if( p.getSecond() == null ) {
	  					// A script target only opens the writer; its contents come from the
	  					// command buffer of the main PNG run below.
	  					script_writer = FileUtils.getWriter(p.getFirst());
	  					continue;
	  				} else {
		  				switch( p.getSecond() ) {
	  				case PNG:
			  			session.invokeCommand(String.format("png(%s, width=%d,height=%d)", Rsession.quote(Rsession.wescape(p.getFirst().getAbsolutePath())), width,height) , true, true); break;
	  				case EPS:
			  			session.invokeCommand(String.format("setEPS();postscript(%s)", Rsession.quote( Rsession.wescape(p.getFirst().getAbsolutePath())), width,height), true, true); break;
	  				}		  		
		  			writeCommands(vals, session, false);
		  			
		  			session.invokeCommand("dev.off()", true, true);
	  			
	  	  		}
	  			}
	  		}
	  		

	  		session.setUseCommandFile(true);

	  		
	  		if( script_writer != null ) {
	  			// The buffer records the commands of the main run so they can be copied into the
	  			// script file.
	  			session.activateCommandBuffer(true);
	  		}
	  		
	  		session.assignDataFrame("data", vals, colnames.toArray(new String[0]), rownames.toArray(new String[0]));
	  		

	  		// write png call to r
	  		log.debug("write png format");
	  		// Only this PNG is read back into the returned image.
	  		session.invokeCommand(String.format("png(%s, width=%d,height=%d)", Rsession.quote(Rsession.wescape(tmpf.getAbsolutePath())), width,height) , true, true);

	  			writeCommands(vals, session, f != null);
	  			if( f != null )
	  				session.saveCommandFile(f);
  			
  			if (script_writer != null) {
  				
  				for( String s2 : session.getCommandBuffer() ) {
  					script_writer.println(s2);
  				}
	  			session.activateCommandBuffer(false);
	  			script_writer.close();
  			}
  			session.invokeCommand("dev.off()", true, true);
  			
  		} catch ( Exception e) {
  			// On failure the session and script writer are closed before the error is rethrown,
  			// wrapped in an FRuntimeException.
  			session.destroy();
  			if( script_writer != null ) script_writer.close();
  			throw new FRuntimeException("error: %s at creating heatmap", e, e.getMessage() );
  		} 
  		
  		
  		session.destroy();
  		
  		// wait for the image file to be flushed before reading it
  		try {
				Thread.sleep( 1500 );
			} catch (InterruptedException e) {
			}

  		
  		// The temporary file is deleted after reading; the deleteOnExit above covers the case
  		// where this point is never reached.
  		BufferedImage im = ImageUtils.readImage(tmpf);
  		tmpf.delete();
  		
  		return im;
  	}
  	
	}
	
  /** abline as called with numbers for the last two values */
  public Abline abline(String title, Double x1, Double y1, double x2, double y2) { return abline(title, x1, y1, (Double)x2, (Double)y2); }
}
