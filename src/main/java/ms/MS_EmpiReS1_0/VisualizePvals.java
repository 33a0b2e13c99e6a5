package ms.MS_EmpiReS1_0;

import java.util.Vector;

import lmu.utils.ImageUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.plotting.PlotCreator;

/**
 * Shows how the p-values of the tests of one condition pair are distributed; under the null they
 * are uniform, so a histogram with a peak near 0 and a flat rest is expected.
 */
public class VisualizePvals {
	/** a histogram of the native p-values and one of the native FDRs, shown in windows */
	static void visualize(Vector<TPairSubsetInfo> tpivec, String name){
		String condpair=tpivec.size()==0?"":tpivec.get(0).condpair;
		for(String what:new String[]{"p-value","FDR"}){
			PlotCreator pc=new PlotCreator();
			pc.setTitle("%s %s: %s of %d tests", name, condpair, what, tpivec.size());
			pc.setLabels(what, "count", null);
			pc.hist(what, ObjectGetter.map_and_filter(tpivec, _e->(what.equals("FDR")?_e.method2FDR:_e.method2pval).get("native"), _p->_p!=null));
			ImageUtils.showImage(what+" "+condpair, pc.getImage());
			pc.destroy();
		}
	}
}
