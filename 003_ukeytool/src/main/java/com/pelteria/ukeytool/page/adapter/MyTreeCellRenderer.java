/*
 * A tree renderer that keeps the default text and selection painting but swaps the icon by node
 * depth. Levels 1 to 4 get the device, app, container and certificate images from the resource
 * folder.
 */
package com.pelteria.ukeytool.page.adapter;

import com.pelteria.ukeytool.common.util.DirUtil;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class MyTreeCellRenderer extends DefaultTreeCellRenderer{

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The super call sets the text, colours and default icon, which the root and any node
		// deeper than level 4 keep.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		 
        // The cast assumes every node is a DefaultMutableTreeNode; for levels 1 to 4 a new
        // ImageIcon is loaded from the resource path on each render call.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

        // 根据树的级别为结点设置不同的图标
        if (node.getLevel() == 1)
        	setIcon(new ImageIcon(DirUtil.getRes()+"device.png"));
        
        else if (node.getLevel() == 2)
        	setIcon(new ImageIcon(DirUtil.getRes()+"app.png"));
        
        else if (node.getLevel() == 3)
        	setIcon(new ImageIcon(DirUtil.getRes()+"cont.png"));
        
        else if (node.getLevel() == 4)
        	setIcon(new ImageIcon(DirUtil.getRes()+"cert.png"));
        
        // The same label component is returned and reconfigured for every cell.
        return this;
	}

}
