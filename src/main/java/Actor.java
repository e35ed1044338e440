/*
 * Represents one piece that draws itself through AnimSprite, choosing a sprite id from its stage
 * first, then its armed flag, then its kind. It can hold a queued successor, created by queue and
 * copied in by advanceNext, and it can hand its kind and stage to another actor with moveTo.
 * accepts decides whether a given kind fits this actor, and in stage 3 may change the actor's kind
 * while doing so. A hint overlay is timed from AnimSprite.tick and is cleared from inside draw
 * once its cooldown ends.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
	public short kind;
	public short stage;
	public boolean pending;
	public boolean queued;
	public boolean armed;
	public short distance;
	public boolean triggered;
	/**
	 * Shared clip rectangle {left, top, right, bottom} passed to every AnimSprite call. It is
	 * built once, when the class initializes, so it keeps the screen size GameCanvas reports at
	 * that moment.
	 */
	private static int[] bounds = {0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
	/**
	 * Value of AnimSprite.tick when the current hint began; both the hint animation's timing and
	 * its cooldown check count from it.
	 */
	private int hintStart = 0;
	private boolean hinting = false;
	/**
	 * Successor built by queue. It stays null until queue runs, so nextKind and nextStage fall
	 * back to 0, and advanceNext must not be called before queue.
	 */
	private Actor next;
	
	public final void showHint()
	{
		// Stage 3 actors never start a hint; calling this again while a hint is running restarts
		// its timer.
		if (this.stage != 3)
		{
			this.hinting = true;
			this.hintStart = AnimSprite.tick;
		}
	}
	public final void draw(Graphics g, int x, int y)
	{
		this.draw(g, x, y, false);
	}
	public final void draw(Graphics g, int x, int y, boolean moving)
	{
		// Kinds outside 1 to 6 keep this default id in every switch below.
		int id = 5;
		switch(this.stage)
		{
	  		// Stage 5 draws the same animation whatever the kind.
	  		case 5:
	  			AnimSprite.drawAnimSimple( g, 19, x, y, 0, false, bounds );
		  		break;
		  	// Stage 2: armed actors play a per-kind animation (13 to 18) and others draw a
		  	// per-kind still image (103 to 128). Either way, overlay 22 is drawn last, one pixel
		  	// higher, so it sits on top.
		  	case 2:
		  		if (this.armed)
			  	{
					switch(this.kind)
					{
			  			case 5:
				  			id = 16;
				  			break;
				  		case 3:
			  			  	id = 15;
				  			break;
				  		case 2:
				  			id = 14;
				  			break;
				  		case 1:
				  			id = 18;
				  			break;
				  		case 4:
				  			id = 17;
				  			break;
				  		case 6:
				  			id = 13;
				  			break;
			  		}
			  		AnimSprite.drawAnimSimple( g, id, x, y, 0, false, bounds );
			  	}
			  	else
			  	{
			  		switch(this.kind)
			  		{
			  			case 1:
			  			  	id = 103;
					  		break;
			  			case 2:
			  			  	id = 113;
					  		break;
			  			case 3:
			  			  	id = 123;
					  		break;
			  			case 4:
			  			  	id = 118;
					  		break;
			  			case 5:
			  			  	id = 128;
					  		break;
			  			case 6:
			  			  	id = 108;
					  		break;
			  		}
			  		AnimSprite.drawSub( g, id, x, y, Graphics.HCENTER | Graphics.VCENTER, bounds, false );
			  	} 
			  	AnimSprite.drawAnimSimple( g, 22, x, y - 1, 0, false, bounds );
			  	break;
			// Same choice as stage 2, but with overlay 21 instead of 22.
			case 1:
				if (this.armed)
				{
		  			switch(this.kind)
			      	{
			  			case 5:
				  			id = 16;
				  			break;
			  			case 3:
			  			  	id = 15;
				  			break;
			  			case 2:
			  			  	id = 14;
				  			break;
			  			case 1:
			      			id = 18;
				  			break;
			  			case 4:
				  			id = 17;
				  			break;
			  			case 6:
				      		id = 13;
				  			break;
			   		}
			  		AnimSprite.drawAnimSimple( g, id, x, y, 0, false, bounds );
			  	}
			  	else
			  	{
			  		switch(this.kind)
			  		{
			  			case 1:
			  			  	id = 103;
					  		break;
			  			case 2:
			  			  	id = 113;
					  		break;
			  			case 3:
			  			  	id = 123;
					  		break;
			  			case 4:
			  			  	id = 118;
					  		break;
			  			case 5:
			  			  	id = 128;
					  		break;
			  			case 6:
			  			  	id = 108;
					  		break;
			  		}
			  		AnimSprite.drawSub( g, id, x, y, Graphics.HCENTER | Graphics.VCENTER, bounds, false );
			  	} 
			  	AnimSprite.drawAnimSimple( g, 21, x, y - 1, 0, false, bounds );
			  	break;
			 case 0:
			 	// The successor preview is drawn before this actor's own sprite, so the actor
			 	// covers it; passing moving as true hides it. queued is only set by queue, which
			 	// also sets next, so next is non-null here.
			 	if (!moving && this.queued)
			 	{
			 		switch(this.next.kind)
			        {
			    	  	case 5:
			    	  		id = 126;
			    	  		break;
			    	  	case 3:
			    	  		id = 121;
			    	  		break;
			    	  	case 2:
			    	  		id = 111;
			    	  		break;
			    	  	case 1:
			    	  		id = 101;
			    	  		break;
			    	  	case 4:
			    	  		id = 116;
			    	  		break;
			    	  	case 6:
			    	  		id = 106;
			    	  		break;
			    	}
			    	AnimSprite.drawSub( g, id, x, y, Graphics.HCENTER | Graphics.VCENTER, bounds, false );
			 	}
			  	if (this.armed)
		      	{
		      		switch(this.kind)
			   		{
			   			case 1:
			   			  	id = 18;
			   			  	break;
			   			case 2:
			   			  	id = 14;
			   			  	break;
			       		case 3:
			       		  	id = 15;
			       		  	break;
			   			case 4:
			   			  	id = 17;
			   			  	break;
			       		case 5:
			       		  	id = 16;
			       		  	break;
			       		case 6:
			       		  	id = 13;
			       		  	break;
			       	}
			   		AnimSprite.drawAnimSimple( g, id, x, y, 0, false, bounds );
			   	} 
			    else 
			   	{
			   		switch(this.kind)
			   		{
			        	case 1:
			        	  	id = 103;
					  		break;
			        	case 2:
			        	  	id = 113;
					  		break;
			    		case 3:
			    		  	id = 123;
					  		break;
			        	case 4:
			        	  	id = 118;
					  		break;
			    		case 5:
			    		  	id = 128;
					  		break;
			    		case 6:
			    		  	id = 108;
					  		break;
				    }
				    AnimSprite.drawSub( g, id, x, y, Graphics.HCENTER | Graphics.VCENTER, bounds, false );
			   	}
			    break;
			// Armed stage 3 actors all share animation 20; unarmed kinds 3 and 6 both map to image
			// 61.
			case 3:
				if (this.armed)
				{
					AnimSprite.drawAnimSimple( g, 20, x, y, 0, false, bounds );
				}
				else
				{
					switch(this.kind)
					{
			       		case 1:
			       		  	id = 60;
					  		break;
			       		case 2:
			       		  	id = 63;
					  		break;
						case 3:
			       		  	id = 61;
					  		break;
			       		case 4:
			       		  	id = 65;
					  		break;
			       		case 5:
			       		  	id = 64;
					  		break;
			       		case 6:
			       		  	id = 61;
					  		break;
			       	}
			       	AnimSprite.drawSub( g, id, x, y, Graphics.HCENTER | Graphics.VCENTER, bounds, false );
			   	}
			    break;
			// The still image is always drawn; an armed actor adds animation 23 on top, timed from
			// tick 0.
			case 4:
				switch(this.kind)
				{
					case 1:
			        	id = 38;
					  	break;
			        case 2:
			          	id = 39;
			          	break;
			        case 3:
			          	id = 37;
			          	break;
			        case 4:
			          	id = 42;
			          	break;
			        case 5:
			          	id = 40;
			          	break;
			        case 6:
			          	id = 41;
			          	break;
				}
				AnimSprite.drawSub( g, id, x, y, Graphics.HCENTER | Graphics.VCENTER, bounds, false );
				if (this.armed)
				{
					AnimSprite.drawAnimTimed( g, 23, x, y, 0, 2, false, bounds );
				}
				break;
		}
		// The hint overlay is drawn after the stage sprite so it appears on top. On the frame its
		// cooldown ends, hinting is cleared and nothing is drawn, and later frames skip this
		// block.
		if (this.hinting)
		{
			if (AnimSprite.isCooldownOver(23, this.hintStart, 2))
			{
				this.hinting = false;
			    return;
			}
			AnimSprite.drawAnimTimed( g, 23, x, y, this.hintStart, 2, false, bounds );
		}
	}
	public final boolean drawIfVisible(Graphics g, int x, int y)
	{
		// A kind outside 1 to 6 leaves the animation id at 0.
		int id = 0;
		switch(this.stage)
	    {
	  	case 5:
	  		return false;
	    }
	    // Returns false without drawing for stage 5, or once the kind's animation (ids 6 to 11)
	    // has finished counting from tick 0; otherwise it draws that animation and returns true.
	    switch(this.kind)
	    {
	        case 1:
	          	id = 11;
	            break;
	        case 2:
	          	id = 6;
	           	break;
	        case 3:
	           	id = 7;
	          	break;
	        case 4:
	          	id = 9;
	          	break;
	        case 5:
	          	id = 8;
	          	break;
	        case 6:
	          	id = 10;
	           	break;
	    }
	    if (AnimSprite.isFinished(id, 0))
	    {
	        return false;
	    }
	    AnimSprite.drawAnimSimple( g, id, x, y, 0, false, bounds );
	    return true;
	}
	public final boolean accepts(short kind)
	{
		// Kind 0 never accepts. Stage 3 accepts any kind and, when not pending, takes that kind
		// on: with stage 3, kind 2 and pending false, accepts(4) sets kind to 4 and returns true.
		// Stage 5 refuses; every other stage accepts only its own kind.
		if (this.kind == 0)
		{
			return false;
		}
		if (this.stage == 3)
	    {
	    	if (!this.pending)
	    	{
	    		this.kind = kind;
	    	}
	    	return true;
	    }
	    if (this.stage == 5)
	    {
	    	return false;
	    }
	    if (this.kind == kind)
	    {
	    	return true;
	    }
	    return false;
	}
	public Actor(short kind, short stage)
	{
		this.kind = kind;
		this.stage = stage;
		this.pending = false;
		this.queued = false;
		// distance starts at -1, while armed, triggered and hinting start false through Java
		// defaults, and next stays null.
		this.distance = -1;
	}
	public final void queue(short kind, short stage)
	{
		// Replaces any successor queued earlier.
		this.next = new Actor( kind, stage );
	  	this.queued = true;
	}
	public final void advanceNext()
	{
		// Copies the successor's kind and stage but leaves next in place, so nextKind and
		// nextStage keep returning the same values afterwards.
		this.kind = this.next.kind;
	  	this.stage = this.next.stage;
	  	this.queued = false;
	  	this.pending = false;
	}
	public final void moveTo(Actor target)
	{
		// Hands kind and stage to target and resets this actor to kind 0 and stage 0, which makes
		// accepts refuse it; target's own flags are left as they were. Kind is read before it is
		// cleared, so moveTo(this) leaves the actor at kind 0.
		target.kind = this.kind;
		this.kind = 0;
	  	target.stage = this.stage;
	  	this.stage = 0;
	  	this.armed = false;
	  	this.hinting = false;
	  	this.pending = false;
	}
	public final short nextKind()
	{
		// Returns 0 when nothing has been queued.
		if (this.next == null)
		{
			return 0;
		}
		return this.next.kind;
	}
	public final short nextStage()
	{
		if (this.next == null)
		{
			return 0;
		}
		return this.next.stage;
	}
}
