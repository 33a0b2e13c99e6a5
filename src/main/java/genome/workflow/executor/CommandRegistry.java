package genome.workflow.executor;

import java.io.InputStream;
import java.util.HashMap;

import lmu.utils.FRuntimeException;
import lmu.utils.XMLUtils;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * The commands jobs run, by name: a command line template with its resources. The defaults are
 * read from commands.xml beside this class; load adds or replaces entries.
 */
public class CommandRegistry {
	public static class CommandInfos {
		public String name;
		String cmd;
		public ResourceInfo resource;

		CommandInfos(Element e) {
			name = XMLUtils.getAttrib(e, "name", null, true);
			cmd = e.getTextTrim();
			resource = new ResourceInfo(XMLUtils.getIntAttrib(e, "memory", null, true),
					XMLUtils.getIntAttrib(e, "cpu", 1, false), XMLUtils.getIntAttrib(e, "time", 0, false));
		}

		public String getCmd() {
			return cmd;
		}
	}

	static HashMap<String, CommandInfos> commands = null;

	static HashMap<String, CommandInfos> getCommands() {
		if (commands == null) {
			commands = new HashMap<>();
			try (InputStream is = CommandRegistry.class.getResourceAsStream("commands.xml")) {
				load(new SAXBuilder().build(is).getRootElement());
			} catch (Exception e) {
				throw new FRuntimeException("cannot read the default commands: %s", e.getMessage());
			}
		}
		return commands;
	}

	/** adds the &lt;command&gt; children of e, replacing commands of the same name */
	public static void load(Element e) {
		for (Element c : XMLUtils.getChildren(e, "command")) {
			CommandInfos ci = new CommandInfos(c);
			getCommands().put(ci.name, ci);
		}
	}

	public static CommandInfos getCommand(String name) {
		CommandInfos ci = getCommands().get(name);
		if (ci == null)
			throw new FRuntimeException("unknown command: %s known: %s", name, getCommands().keySet());
		return ci;
	}
}
