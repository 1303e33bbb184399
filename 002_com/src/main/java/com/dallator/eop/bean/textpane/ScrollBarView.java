package com.dallator.eop.bean.textpane;

import com.dallator.eop.editor.DialogListener;
import com.dallator.eop.editor.PropertyProvider;
import com.dallator.eop.editor.ScrollController;

import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/**
 *	Horizontal scroll bar that is only visible while the content size
 *	of its {@link ScrollController} exceeds the viewport size.
 *	Initially the scroll bar is invisible.
 */
public class ScrollBarView
        extends JScrollBar implements AdjustmentListener, PropertyProvider, DialogListener
{

	protected ScrollController controller = null;
    protected int position = 0;
    private int contentSize = 0;
    private int viewportSize = 0;


    /**
     * Set ScrollController and add pane as end user for events
     *
     * @input scrollController to listener for events from
     */
	public ScrollBarView(ScrollController scrollController, int x, int y)
	{
        this();
        this.setController(scrollController);
        scrollController.setScrollBar((JScrollBar) this);

    }

    /**
     * Default constructor sets pane invisible and unit increment to 10
     */
    public ScrollBarView()
    {
        super(JScrollBar.HORIZONTAL,0,0,0,0);

        setVisible(false);

        addAdjustmentListener(this);

        setUnitIncrement(10);
    }


    /**
     * Set ScrollController and add pane as end user for events
     *
     * @input scrollController for listener for events from
     */
	public void setController (ScrollController scrollController)
	{
		if ( null != controller )
		{
			controller.removeListener(this);
		}
		
		controller = scrollController;
		controller.addListener((PropertyProvider) this);
	}
	
	
	/**
	 *	Refresh the scroll bar state when the controller reports a change
	 * 
	 *	@input event to be handled and refreshed if necessary
	 */
	public void onEvent(int event)
	{
		if ( 102 == event )
		{
			refresh();
		}
	}
	
	
	/**
	 *	Difference between viewport size and cumulative
	 *	view pixel size decides scrollbar visibility state
	 */
	public synchronized void refresh()
	{
        if ( !controller.isReady())
		{
			return;
		}
		
		viewportSize = controller.getViewportSize();
		contentSize = controller.getContentSize();
		position = controller.getPosition();
		
		if ( contentSize <= viewportSize )
		{
			//  The whole content fits into the viewport. Hide the scroll bar
			//  and report an empty size to the controller...
			
			if ( isVisible())
			{
				setVisible(false);
				revalidate();

				pushSize(new Dimension(0, 0));

				clampPosition();
			}
		}
		else	//  Scrollbar should be visible...
		{
			if ( !isVisible())
			{
				setBlockIncrement( viewportSize * 9 / 10 );
				setVisible(true);
				revalidate();
				pushSize( getSize());
			}

			if ( getVisibleAmount( ) == viewportSize)
			{
				if ( getMaximum() == contentSize)
				{
					//  Sizes are unchanged, only update the value and exit.
					if ( getValue() != position)
					{
						setValue( position );
	
						clampPosition();
					}
					
					return;
				}
			}
			else
			{
				setBlockIncrement( viewportSize * 9 / 10 );
			}

			setValues( position, viewportSize, 0, contentSize);
			
			clampPosition();
		}
	}

	private void clampPosition()
	{
		if ( 0 != position
		&&   position > contentSize - viewportSize)
		{
			position = contentSize - viewportSize;
			setValue( position );
			pushValue();
		}
	}

    /**
     * Convenience method for sending updates to controller
     *
     * @input adjustmentEvent to be handled
     */
    public synchronized void adjustmentValueChanged(AdjustmentEvent adjustmentEvent)
    {
        if(controller.getPosition()==getValue())
		{
			return;
		}
		
		pushValue();
    }


    /**
     * Push new scroll pane value to controller
     */
    private void pushValue()
    {
        try
		{
			controller.setPosition(getValue());
		}
        catch (Exception e){}
    }


    /**
     * Convenience method for sending updates to controller
     *
     * @input d dimension information delivered to controller
     */
    private void pushSize(Dimension d)
    {
        try
		{
			controller.setScrollBarSize(d);
		}
        catch (Exception e){}
    }

    /**
     * Resets scrollcontroller attached to scrollpane
     */
    public void detach()
    {
		if ( null != controller )
		{
			controller.removeListener(this);
		}
        controller = null;
    }


}
