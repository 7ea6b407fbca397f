/*
 * A tab container with its tabs along the bottom for contract panels. While it holds no tabs it
 * paints its background colour and, unless the client setting bg.enable is "0", tiles a background
 * image over it. Its UI is replaced by ClosableTabbedPaneUI whenever setUI is called. getTabList
 * and setTabList copy the tabs out to a list and add tabs in from one.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.ClosableTabbedPaneUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.TabbedPaneUI;

import ru.seltevo.bgbilling.client.util.ClientSetup;

public class ContractTabbedPane extends BGTabbedPane
{
	private Image image = null;
	 
	public ContractTabbedPane()
	{
		super(SwingConstants.BOTTOM);
		init();
		this.setFocusable(false);
	}
	
	private void init()
	{
		// bg.enable defaults to "1", so the image is used unless the setting is exactly "0".
		if( "0".equals( ClientSetup.getInstance().get( "bg.enable", "1" ) ) )
		{
		    Color clr = UIManager.getColor( "Panel.background" );
		    if( clr != null )
		    	setBackground(clr);
		}
		else
			setImage("/img/background.gif");
	}
    
	public void setImage(Image image)
	{
		this.image = image;
		if(image != null)
			setPreferredSize(new Dimension(image.getWidth(this), image.getHeight(this)));
	}
	
	public void setImage(URL url)
	{
		MediaTracker mt = new MediaTracker(this);
		image = getToolkit().createImage(url);                
		mt.addImage(image, 1);
		try
        {
			// This call blocks until the image has loaded so its real size is known; if
			// interrupted, the image is dropped.
			mt.waitForAll();
        }
        catch(InterruptedException ex)
        {
            image = null;
        }
        if(image != null)
        	setPreferredSize(new Dimension(image.getWidth(this), image.getHeight(this)));
	}
	
	public void setImage(String path)
	{
		// The path is resolved as a class resource, and a missing resource leaves the current
		// image unchanged.
		URL url = ContractTabbedPane.class.getResource(path);
		if(url != null)
			setImage(url);
	}

	public void paint(Graphics g)
	{
		// The background and image are painted only while the pane holds no components.
		if(getComponentCount() > 0)
			super.paint(g);
		else
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			if(image != null)
			{
				int w = image.getWidth(this);
				int h = image.getHeight(this);
				// size is unknown (-1) while the image is not loaded
				if(w > 0 && h > 0)
					for(int x = 0; x < getWidth(); x += w)
						for(int y = 0; y < getHeight(); y += h)
							g.drawImage(image, x, y, this);				
			}
		}
	}
    public void setUI( TabbedPaneUI ui )
    {
    	// The argument is ignored, so look-and-feel updates, which call setUI, install a new
    	// ClosableTabbedPaneUI each time.
    	super.setUI( new ClosableTabbedPaneUI() );
    }	
	
    public List<BGTabPanel> getTabList()
    {
    	// This is a new list, so changing it does not change the pane.
    	List<BGTabPanel> tabList = new ArrayList<BGTabPanel>();
    	BGTabPanel[] tabs = getTabs();
    	for( int index = 0;index<tabs.length;index++ )
    		tabList.add( tabs[index] );
    	return tabList;
    }
    
    public void setTabList(List<BGTabPanel> tabs)
    {
    	// A null list is ignored, and each tab is passed to addTab in list order.
    	if( tabs != null )
    	{
    		for( BGTabPanel tab : tabs )
    		{
    			addTab( tab );
    		}
    	}    	
    }
}
