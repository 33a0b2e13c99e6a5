package genome.reads.gui;

import java.io.File;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.util.Composer;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;

/**
 * Composer of run.zul: opens the run directory given as parameter dir, and the one typed into the
 * page's box on "open". What setDir refuses is shown in the page's message label.
 */
public class RunPage implements Composer<RunView> {

  public void doAfterCompose(RunView rv) {
    Textbox box = (Textbox) rv.getFellow("dirbox");
    Label msg = (Label) rv.getFellow("msg");
    rv.getFellow("openbt").addEventListener("onClick", e -> open(rv, box.getValue(), msg));
    String dir = Executions.getCurrent().getParameter("dir");
    if ( dir == null ) return;
    box.setValue(dir);
    open(rv, dir, msg);
  }

  void open(RunView rv, String dir, Label msg) {
    try {
      rv.setDir(new File(dir));
      msg.setValue("");
    } catch(RuntimeException e) {
      msg.setValue(e.getMessage());
    }
  }
}
