/*
 * Drives the tool end to end through its Swing window. The setup provisions a fresh key under
 * SKF_ROOT, launches Main once and keeps the frame and tree that the tests share. The lettered
 * tests run in name order, and later ones depend on state left by earlier ones: the label
 * Refreshed, the PIN abc123, the label Key-1 and the rewritten RSA sign certificate. The helpers
 * post clicks with invokeLater so a modal dialog cannot block the test thread. They then poll with
 * until for the dialog or message box, read it and close it.
 */
package com.pelteria.ukeytool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.pelteria.ukeytool.bean.DeviceInfo;
import com.pelteria.ukeytool.common.util.CertUtils;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the tool, each done as a user does them on the window Main builds, on the stand-in key
 * of stubs/skf (devices under $SKF_ROOT, set by the pom to target/skfkeys; provisioned here).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IndexPageTest {

	/**
	 * new File(null) throws, so the class fails to initialise when SKF_ROOT is unset.
	 */
	static final File ROOT = new File(System.getenv("SKF_ROOT"));
	static final File DEV = new File(ROOT, "UKEY0001");
	static Frame frame;
	static JTree tree;

	@BeforeClass
	public static void start() throws Exception {
		// isHeadless is true without a display, so such a run stops here with this hint rather
		// than on a later AWT error.
		assertFalse("needs a display: Xvfb :99 & export DISPLAY=:99", GraphicsEnvironment.isHeadless());
		// a new key each run (the jobs change its PIN and label)
		assertEquals(0, new ProcessBuilder("sh", "-c", "rm -rf \"$SKF_ROOT/UKEY0001\" \"$SKF_ROOT/.UKEY0001\" && "
				+ "sh ../stubs/skf/provision.sh").redirectErrorStream(true)
				.redirectOutput(new File("target/provision.log")).start().waitFor());
		frame = startTool();
		// The predicate accepts any tree, so this is the first JTree in depth-first component
		// order.
		tree = find(frame, JTree.class, t -> true);
	}

	/** Starts the tool as its main does and returns its window. */
	static Frame startTool() {
		Main.main(new String[0]);
		// Polls until a frame exists and is showing; Main.main returning does not by itself mean
		// the window is up.
		until("window", () -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing());
		return Frame.getFrames()[0];
	}

	@Test
	public void a_tree() throws Exception {
		// Expects device, then application, then two containers, each holding a sign node and an
		// enc node, with labels built from the device and container names.
		DefaultMutableTreeNode dev = device();
		assertEquals(read("label"), dev.toString());
		assertEquals("应用:TestApp", dev.getChildAt(0).toString());
		TreeNode app = dev.getChildAt(0);
		assertEquals(2, app.getChildCount());
		String[] cons = { "CON1_SM2", "CON2_RSA" };
		for (int i = 0; i < 2; i++) {
			TreeNode con = app.getChildAt(i);
			assertEquals("容器:" + cons[i], con.toString());
			assertEquals("UKEY0001 " + cons[i] + " sign(签名证书)", con.getChildAt(0).toString());
			assertEquals("UKEY0001 " + cons[i] + " enc(加密证书)", con.getChildAt(1).toString());
		}
		String[] icons = { "device.png", "app.png", "cont.png", "cert.png" };
		TreeNode node = dev;
		// Walks down through the first child at each level and renders each node; the icon
		// description must end with that level's file. Below the certificate node there are no
		// children, so node becomes null just as the loop ends.
		for (String icon : icons) {
			JLabel l = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, true,
					false, 0, false);
			assertTrue(icon, ((ImageIcon) l.getIcon()).getDescription().endsWith(icon));
			node = node.getChildCount() > 0 ? node.getChildAt(0) : null;
		}
	}

	@Test
	public void b_refresh() throws Exception {
		// The label file is changed behind the tool's back, so only the refresh button can make
		// the tree show the new text.
		Files.write(new File(DEV, "label").toPath(), "Refreshed".getBytes());
		// Runs through edt (invokeAndWait), not click, so device() below reads the tree only after
		// the click handler has returned.
		edt(() -> button(frame, "刷新").doClick());
		assertEquals("Refreshed", device().toString());
	}

	@Test
	public void c_version() throws Exception {
		// With the device selected, the message adds the serial and COS lines; with no selection,
		// only the software version remains.
		select(device());
		click(frame, "查看版本信息");
		assertEquals("\n软件版本：1.0.0\n\n设备序列号：" + read("serial") + "\n\nCOS版本号：01 00 01 02\n\n",
				message("查看版本信息"));
		edt(() -> tree.clearSelection());
		click(frame, "查看版本信息");
		assertEquals("\n软件版本：1.0.0\n\n", message("查看版本信息"));
	}

	@Test
	public void d_changePin() throws Exception {
		select(device().getChildAt(0));
		// Each row gives old, new and repeat PIN, then the expected message, and optionally that
		// message box's title when it is not 修改口令. The rows run in order: 222222 is a wrong old
		// PIN, and the last row changes 111111 to abc123.
		String[][] checks = { { "", "123456", "123456", "旧口令不能为空" },
				{ "111111", "", "123456", "新口令不能为空" },
				{ "111111", "123456", "", "重复口令不能为空" },
				{ "111!11", "123456", "123456", "旧口令输入格式错误" },
				{ "111111", "123!56", "123456", "新口令输入格式错误" },
				{ "11111", "123456", "123456", "旧口令输入长度错误" },
				{ "111111", "12345", "12345", "新口令输入长度错误" },
				{ "111111", "111111", "111111", "旧口令与新口令相同,请重新输入" },
				{ "111111", "123456", "123457", "新口令与重复口令不相同" },
				{ "222222", "123456", "123456", "修改口令失败,剩余次数:9", "修改口令失败" },
				{ "111111", "abc123", "abc123", "修改成功" } };
		for (String[] c : checks) {
			click(frame, "修改口令");
			JDialog d = dialog("修改口令", JPasswordField.class);
			// The three password fields are taken in component order as old, new and repeat.
			List<JPasswordField> in = findAll(d, JPasswordField.class);
			edt(() -> {
				for (int i = 0; i < 3; i++)
					in.get(i).setText(c[i]);
			});
			click(d, "确定");
			assertEquals(c[3], message(c.length > 4 ? c[4] : "修改口令"));
			cancel(d);
		}
		// The key's own PIN file must now start with the new PIN; read trims the file text before
		// comparing.
		assertEquals("abc123 10 10 0", read("TestApp/user.pin"));
	}

	@Test
	public void e_changeLabel() throws Exception {
		// With nothing selected, the label button reports 未选择设备 instead of opening the input
		// dialog.
		edt(() -> tree.clearSelection());
		click(frame, "修改标签");
		assertEquals("未选择设备", message("修改标签"));
		select(device());
		// An empty label and a 33-character label are rejected; Key-1 is accepted.
		for (String[] c : new String[][] { { "", "设备新标签不能为空" },
				{ "123456789012345678901234567890123", "设备新标签超过最大长度限制" }, { "Key-1", "修改成功" } }) {
			click(frame, "修改标签");
			JDialog d = dialog("请输入设备新标签", JTextField.class);
			// The field opens prefilled with the current tree label, which is Refreshed (from
			// b_refresh) until Key-1 is saved.
			assertEquals(device().toString(), find(d, JTextField.class, t -> true).getText());
			edt(() -> find(d, JTextField.class, t -> true).setText(c[0]));
			click(d, "确定");
			assertEquals(c[1], message("修改标签"));
			cancel(d);
		}
		assertEquals("Key-1", read("label"));
		assertEquals("Key-1", device().toString());
	}

	@Test
	public void f_certificate() throws Exception {
		File out = new File("target/exported.cer");
		for (int i = 0; i < 2; i++) {
			String con = i == 0 ? "CON1_SM2" : "CON2_RSA";
			// Child 1 of container i is its encryption certificate node.
			select(device().getChildAt(0).getChildAt(i).getChildAt(1));
			click(frame, "显示证书");
			JDialog d = dialog("证书", JTable.class);
			assertNotNull(find(d, JLabel.class, l -> "加密证书详细信息".equals(l.getText())));
			JTable t = find(d, JTable.class, x -> true);
			// Strips the PEM armour lines and MIME-decodes the base64 body to DER, the form
			// CertUtils.builder parses.
			X509Certificate crt = CertUtils.builder(Base64.getMimeDecoder().decode(
					read("TestApp/containers/" + con + "/enc.crt").replaceAll("-----[A-Z ]+-----", "")));
			// Row 1 of the table holds the serial in lower-case hex and row 7 the key algorithm.
			assertEquals(crt.getSerialNumber().toString(16), t.getValueAt(1, 1));
			assertEquals(i == 0 ? "SM2" : "RSA", t.getValueAt(7, 1));
			edt(() -> t.setRowSelectionInterval(6, 6));
			// Selecting row 6 must copy that row's value into the text area.
			assertEquals(t.getValueAt(6, 1), find(d, JTextArea.class, x -> true).getText());
			// Removes the previous export so the byte comparison cannot pass on an old file.
			out.delete();
			click(d, "导出证书");
			JDialog save = dialog("保存", JFileChooser.class);
			// Sets the file and approves it on the event thread, as pressing save would.
			edt(() -> {
				JFileChooser fc = find(save, JFileChooser.class, x -> true);
				fc.setSelectedFile(out.getAbsoluteFile());
				fc.approveSelection();
			});
			assertEquals("写入文件成功", message("成功"));
			// The exported file must hold exactly the certificate's DER bytes.
			assertArrayEquals(crt.getEncoded(), Files.readAllBytes(out.toPath()));
			edt(() -> d.dispose());
		}
		// a certificate without extensions, so without key usage, shows as a signature certificate
		String c = "TestApp/containers/CON2_RSA/sign";
		// openssl re-signs the sign certificate with its own key, and -clrext drops its
		// extensions; the output overwrites the same file inside the device directory.
		assertEquals(0, new ProcessBuilder("openssl", "x509", "-in", c + ".crt", "-signkey", c + ".key", "-clrext",
				"-out", c + ".crt").directory(DEV).start().waitFor());
		// Refresh makes the tool read the rewritten certificate again before the node is selected.
		edt(() -> button(frame, "刷新").doClick());
		select(device().getChildAt(0).getChildAt(1).getChildAt(0));
		click(frame, "显示证书");
		JDialog d = dialog("证书", JTable.class);
		assertNotNull(find(d, JLabel.class, l -> "签名证书详细信息".equals(l.getText())));
		edt(() -> d.dispose());
	}

	@Test
	public void g_plug() throws Exception {
		File out = new File(ROOT, ".UKEY0001");
		// Renaming the device directory to the dotted name acts as an unplug. The tree's first
		// node must then read 没有设备, and renaming it back must bring the label back.
		assertTrue(DEV.renameTo(out));
		until("device removed", () -> "没有设备".equals(first()));
		assertTrue(out.renameTo(DEV));
		until("device back", () -> read("label").equals(first()));
		assertEquals(read("label"), device().toString());
	}

	@Test
	public void h_usr2() throws Exception {
		// Hides the window first, so the SIGUSR2 sent to this JVM must make the tool show it
		// again.
		edt(() -> frame.setVisible(false));
		String kill = "kill -USR2 " + ProcessHandle.current().pid();
		assertEquals(0, new ProcessBuilder("sh", "-c", kill).start().waitFor());
		until("window back", () -> frame.isShowing());
	}

	@Test
	public void i_close() throws Exception {
		// Without a system tray the close button ends the tool; with one it hides the window.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				IndexPageTest.class.getName()).redirectErrorStream(true)
				.redirectOutput(new File("target/close.log")).start();
		// The tool runs in its own JVM, because a close that ends the tool would otherwise end
		// this test run. A process still alive after 60 s fails here; exit value 0 means main saw
		// the window hidden with Main.isKill unset.
		assertTrue("tool still running", p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	/** Started by i_close: the tool, whose close button is pressed. */
	public static void main(String[] args) throws Exception {
		Frame f = startTool();
		Thread.sleep(500);
		click(f, "关闭");
		until("window hidden", () -> !f.isShowing());
		// Exits with 1 when Main.isKill is set, which fails the exit-value check in i_close.
		System.exit(Main.isKill ? 1 : 0);
	}

	// --- helpers ---

	static String read(String name) {
		try {
			// Returns the trimmed text of a file in the device directory, or "" when it cannot be
			// read. While g_plug has the directory renamed away, the "label" poll therefore keeps
			// waiting instead of throwing.
			return new String(Files.readAllBytes(new File(DEV, name).toPath())).trim();
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** Text of the first tree node, "" while the tree is rebuilt. */
	static String first() {
		TreeNode r = (TreeNode) tree.getModel().getRoot();
		return r.getChildCount() > 0 ? r.getChildAt(0).toString() : "";
	}

	static DefaultMutableTreeNode device() {
		DefaultMutableTreeNode d = (DefaultMutableTreeNode) ((TreeNode) tree.getModel().getRoot()).getChildAt(0);
		// Fails when the first root child is not a device node, for example while the tree shows
		// only 没有设备.
		assertTrue("device node", d.getUserObject() instanceof DeviceInfo);
		return d;
	}

	/** Cancels a dialog still open after a failed input check. */
	static void cancel(JDialog d) {
		if (d.isShowing())
			click(d, "取消");
		// Waits in both cases, so a later dialog() lookup by the same title cannot find this
		// dialog again.
		until("closed", () -> !d.isShowing());
	}

	static void select(TreeNode n) throws Exception {
		// getPath gives the nodes from the root down to n, the form TreePath needs.
		edt(() -> tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) n).getPath())));
	}

	static void edt(Runnable r) throws Exception {
		// Blocks until r has run on the event thread, so a modal dialog opened inside r would
		// block the test; click avoids this with invokeLater.
		SwingUtilities.invokeAndWait(r);
	}

	/** Presses a button; a modal dialog it opens does not block the caller. */
	static void click(Container c, String text) {
		JButton b = button(c, text);
		// doClick on a disabled button does nothing, so without this check the following wait for
		// a dialog would only time out.
		assertTrue(text + " enabled", b.isEnabled());
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	static JButton button(Container c, String text) {
		return find(c, JButton.class, b -> text.equals(b.getText()));
	}

	/** Waits for a showing dialog with this title holding a component of class k. */
	static JDialog dialog(String title, Class<? extends Component> k) {
		// A one-element array lets the lambda hand back its result; when several windows match,
		// the last one scanned is kept.
		JDialog[] d = new JDialog[1];
		until(title, () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())
						&& find(w, k, x -> true) != null)
					d[0] = (JDialog) w;
			return d[0] != null;
		});
		return d[0];
	}

	/** Waits for a message box with this title, closes it and returns its text. */
	static String message(String title) {
		JDialog d = dialog(title, JOptionPane.class);
		String m = find(d, JOptionPane.class, x -> true).getMessage().toString();
		// Presses the first button found in the message box.
		SwingUtilities.invokeLater(() -> find(d, JButton.class, x -> true).doClick());
		until("closed", () -> !d.isShowing());
		return m;
	}

	static void until(String what, BooleanSupplier c) {
		// Polls every 50 ms for at most 15 s, failing with "waited for" and the name of what was
		// awaited; an interrupt only cuts one sleep short.
		long end = System.currentTimeMillis() + 15000;
		while (!c.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	static <T extends Component> T find(Container c, Class<T> k, Predicate<T> p) {
		List<T> l = findAll(c, k);
		// Keeps only the components the predicate accepts, so the result is the first match in
		// depth-first order, or null.
		l.removeIf(p.negate());
		return l.isEmpty() ? null : l.get(0);
	}

	static <T extends Component> List<T> findAll(Container c, Class<T> k) {
		List<T> l = new ArrayList<>();
		// Adds each child before recursing into it, giving depth-first pre-order. Every Swing
		// component is a Container, so the recursion reaches all descendants.
		for (Component x : c.getComponents()) {
			if (k.isInstance(x))
				l.add(k.cast(x));
			if (x instanceof Container)
				l.addAll(findAll((Container) x, k));
		}
		return l;
	}
}
