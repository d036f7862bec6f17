import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays an array of Drawable frames in one of three modes (0 forward, 1 back and forth, 2
 * sequence). Frame index 0xffff is the finished marker; any code that indexes frames must check
 * for it first.
 */
final public class Animation {
	    private boolean debug = false;
		
		// Public static empty animation
		static Animation empty;	

		// Bounds
		int[] bounds = new int[4];
				
		// Shared empty frame
		private static Drawable defaultFrame;
		
		// Frame to display. 0xffff = finished, nothing is drawn
		private int frame = 0;	
		
		// Fixed max frame. -1 = no limit
		private int frameLimit = -1;
		
		// Current sequence index
		private int sequenceIndex = 0;	
		
		// Frame arrangement for sequence animations
		private int[] sequence; 
		
		// Set when the animation has a single frame or was paused
		boolean paused = false;
		
		// Current number of loops animation has played
		private transient int loopCount = 0;
		
		// How many ticks a frame should be visible
		private int frameDelay = 1;
		
		// Play mode: 0=forward, 1=back and forth, 2=sequence
		private int mode = 0;
		
		// Maximum number of times to loop animation. 65535 for infinite. Frame will be set to 65535 when last loop has played.
		private transient int maxLoops = 65535;
		
		// For back and forth animations: 3=forward, 4=reverse
		private transient int pingPongState = 3;
		
		// Ticks counted towards the next frame change
		private transient int tickCount = 0;
		
		
		/** If false, draw() will not paint graphics. Animation will continue to play in background. */
		private transient boolean visible = true;

		// Parent animation
		Animation parent = null;

		private Drawable[] frames = new Drawable[0];
		
		private transient int lastTick;
		
		private boolean running = true;
				
		// Union of the bounds of all frames
		private int[] extent;
		
		static {
			int[] t = {0, 0, 0, 0};
			defaultFrame = new EmptyFrame();
			empty = new Animation();
			
		}

		public Animation() {
			this(defaultFrame);
		}
		
		public Animation(Image image) {
			this(new ImageFrame(image));
		}

		/**Creates a new Animation from a single-row sprite sheet. */
		public Animation(Image image, int frameX, int frameY, int frameWidth, int frameHeight, int frameCount) {
			this(image, frameX, frameY, frameWidth, frameHeight, frameCount, 15, 0x007f);
		}
		
		/**Creates a new Animation from an Image. The image can contain multiple frames
		 * as long as the width and height are the same for each. dir 15 lays frames
		 * out in rows, 16 in columns; framesPerRow 127 means no wrapping. */
		public Animation(Image img, int frameX, int frameY, int frameWidth, int frameHeight, int totalFrames, int dir, int framesPerRow) {
            int startX = frameX;
            int startY = frameY;
			for (int i = 0; i < totalFrames; i++) {
				// The wrap check runs before frame i is placed, so frame 0 never wraps. For
				// example, framesPerRow 4 with dir 15 puts frames 0-3 on the first row and frame 4
				// back at startX, one frameHeight lower.
				if (framesPerRow != 0x007f && i > 0 && i%framesPerRow == 0) {
					// After a certain number of frames, move to next row or column
					switch (dir) {
						case 15:
							frameX = startX;
							frameY += frameHeight;
							break;
						case 16:
							frameY = startY;
							frameX += frameWidth;
							break;
						default:
							break;
					}
				} 
				
				int[] frameExtent = GameCanvas.rect(frameX, frameY, frameWidth, frameHeight);
				// Each addFrame copies the array and recomputes extent and bounds, so building n
				// frames this way costs O(n²) copies.
				addFrame(new ImageFrame(0, 0, img, frameExtent, null));
					
				switch (dir) {
					case 15:
						frameX += frameWidth;
						break;
					case 16:
						frameY += frameHeight;
						break;
					default:
						break;
				}
			}
		}
			

		public Animation(Drawable singleFrame) {
			addFrame(singleFrame);
			computeExtent();
			syncBounds();
		}
				
		public Animation(boolean a) {
			computeExtent();
		}
 
		public final boolean draw(Graphics g, int x, int y) {
			// 0xffff is set by advance() once maxLoops is used up; it must be checked before the
			// frames[frame] lookup below.
			if (frame == 0xffff)
				return false;
			
			// Invisible animations report success without painting
			if (!visible)
				return true;					
		    return frames[frame].paint(g, x, y);		    		
		}
		
		public final void pause() {
			paused = true;
		}

		public final Drawable getFrameAt(int frameNumber) {
			return frames[frameNumber];
		}
		
		public final void resume() {
			paused = false;
		}

		public final void setMode(int type) {
			this.mode = type;
		}
		
		public final int getFrame() {
			return frame;
		}
		
		public final Drawable getCurrentFrame() {
			if (frames == null || (frame >= frames.length || frame < 0)) 
				return null;
			
			return frames[frame];
		}

		public final void setFrame(int frame) {
			// An out-of-range index is ignored, but the tick counter is still reset.
			if (frame >= 0 && frame <= frames.length - 1) {
				this.frame = frame;
			}
			tickCount = 0;
		}
		
		public final void addFrame(Drawable frame) {
			
			Drawable[] newFrames = new Drawable[frames.length + 1];
			System.arraycopy(frames, 0, newFrames, 0, frames.length);
			newFrames[frames.length] = frame;
			
			frames = newFrames;

			// reset() pauses an animation with exactly one frame and resumes any other, which
			// undoes an earlier pause().
			reset(); // rebuild bounds, etc
		}
		
		private final void reset() {
			computeExtent();	
			syncBounds();
			
			if (frames.length == 1)
				pause();
			else
				resume();
		}
		
	    public final void rewind() {
	    	frame = 0;
		    sequenceIndex = 0;
		    loopCount = 0;
	    }

		public final void setParent(Animation parent) {
			this.parent = parent;
		}
		
		/**Advances the animation by one step, bypassing the global tick lock. 
		 * A fresh random token is passed so the call is never treated as a 
		 * repeat of the last tick. */
		public final boolean update() {
			// Lift the tick lock temporarily 
			int savedLock = GameCanvas.tickLock;
			// lastTick is compared with the random token, so update() advances unless the token
			// equals the previous tick.
			GameCanvas.tickLock = 0;
			boolean running = advance(GameCanvas.random(Integer.MAX_VALUE));
			// Restore
			GameCanvas.tickLock = savedLock;
			return running;
		}
		
		/** Advances animation for the given tick. While the global tick lock is 
		 * set, or for the same tick as the last call, nothing advances and the 
		 * running state is returned. Returns false when a limited number of 
		 * loops (maxLoops other than 65535) has been played. */
		final boolean advance(int time) {			
			// After the last loop has stopped the animation, running stays false and is returned
			// here.
			if (GameCanvas.tickLock != 0 || lastTick == time) {
				return running;
			}
					
			lastTick = time;
			tickCount ++;
			
			// No frame change until frameDelay ticks have passed, then reset
			if (tickCount < frameDelay) {
				return true;
			}
			
			tickCount = 0;				
			
			// frameLimit caps the last index. With 5 frames and frameLimit 2, mode 0 plays
			// 0,1,2,0,...
			int last = frames.length - 1;
			if (frameLimit >= 0) {
				last = frameLimit;
			}			
			switch (mode) {				
				case 0:	
					frame ++;
					if (frame > last) {
						// End of animation. Handle maxloop
						frame = 0;
						loopCount ++;
						
						// NOTE: maxloops 65535 = forever
						if (loopCount >= maxLoops && maxLoops != 65535) {
							// Set frame to invisible and return false for player.
							frame = 0xffff;
							running = false;
							return false;
						}
					}
					break;
				
				case 1:
					switch (pingPongState) {
						case 3:
							if (frame >= last) {
								// Turning at the end skips straight to the frame before it, so the
								// end frame is not shown twice. With 4 frames this gives
								// 0,1,2,3,2,1,0,1. With one frame it stays at 0.
								frame = frames.length - 2 > 0? frames.length - 2 : 0;
								pingPongState = 4;
							} else {
								frame ++;
							}
							break;
							
						case 4:
							if (frame <= 0) {
								// Turning at the start goes to frame 1. A loop counts only when
								// the reverse pass reaches frame 0.
								frame = last + 1 >= 2? 1 : 0;
								pingPongState = 3;
								
								// Back at the start: count a completed loop
								loopCount ++;
								if (loopCount >= maxLoops && maxLoops != 65535) {
									frame = 0xffff;
									running = false;
									return false;	
								}
							} else {
								frame --; 
							}
							break;
					}
					break;

				case 2:
					// Mode 2 needs sequence to be non-null. Every entry must be a valid frame
					// index, because it is assigned to frame without a check.
					sequenceIndex ++;
					if (sequenceIndex >= sequence.length) {
						sequenceIndex = 0;
						loopCount ++;
						
						// Stop after loops count is reached, if not 65535 (infinite)
						if (loopCount >= maxLoops && maxLoops != 65535) {
							frame = 0xffff;
							running = false;
							return false;
						}
					}
					frame = sequence[sequenceIndex];
					break;
			}
			return true;
		}
		
		public final Drawable[] getFrames() {
			return frames;
		}

		public final void setFrames(Drawable[] frames) {
			// Just set frames & reset whole animation
			this.frame = 0;
			this.frames = frames;
			
			reset();
		}
		
		public final void setMaxLoops(int maxLoops) {
			this.maxLoops = maxLoops;
			loopCount = 0;
			// Moves a finished (0xffff) or out-of-range frame back to 0 and restarts the
			// back-and-forth pass going forward.
			if (frame > frames.length - 1 || frame < 0) {
				this.pingPongState = 3;
				frame = 0;
			}
			if (frames.length == 1)
				resume();
		}

		public final void setFrameDelay(int frameDelay) {
			this.frameDelay = frameDelay;
		}
		
		public final void setBounds(int[] bounds) {
			System.arraycopy(bounds, 0, this.bounds, 0, 4);
		}
		
		/** Sets bounds from cumulative bounds of all frames only if current bounds are 0. */
		public final void syncBounds() {
			// Bounds are filled from the extent only while width and height are both 0, so bounds
			// set earlier are kept.
			if (bounds[2] == 0 && bounds[3] == 0) {
				int[] bounds = getExtent();			    
				System.arraycopy(bounds, 0, this.bounds, 0, 4);
			}
		}
		
		/** Returns the bounds for drawing this animation, or <code>null</code> for unlimited bounds. */
		public final int[] getExtent() {
			if (extent == null) 
				return null;

			return extent;
		}
		
		public final void setExtent(int[] extent) {
			// extent is always allocated by computeExtent() in every constructor, so it is never
			// null here.
			this.extent[0] = extent[0];
			this.extent[1] = extent[1];
			this.extent[2] = extent[2];
			this.extent[3] = extent[3];
		}
		
		/** Forces animation to calculate extent bounds of all frames again. */
		public final void refreshExtent() {
			computeExtent();
		}
		
		/**Gets the bounds (x, y, w and h) of all the frames added to this animation,
		 * unioned. */
		private final void computeExtent() {
			if (extent == null)
				extent = new int[4];
			
			if (frames.length == 0) {
				this.extent[0] = 0;
				this.extent[1] = 0;
				this.extent[2] = 0;
				this.extent[3] = 0;
				return;
			}
			// Start with first frame's bounds as reference
			Drawable frame = frames[0];
			int[] refExtent;
			
			// If the first frame has no bounds, the extent keeps its previous values.
			if ((refExtent = frame.getBounds()) == null)
				return;
			
			this.extent[0] = refExtent[0];
			this.extent[1] = refExtent[1];
			this.extent[2] = refExtent[2];
			this.extent[3] = refExtent[3];
			
			for (int i = 1; i < frames.length; i++) {
				frame = frames[i];
				int[] tmpExtent = frame.getBounds();
							
				// Resize if necessary (for each dimension)
				if (tmpExtent[0] < this.extent[0]) {
					this.extent[2] += this.extent[0] - tmpExtent[0];
					this.extent[0] = tmpExtent[0];
				}
				
				if (tmpExtent[1] < this.extent[1]) {
					this.extent[3] += this.extent[1] - tmpExtent[1];
					this.extent[1] = tmpExtent[1];
				}
									
				if (tmpExtent[0] + tmpExtent[2] - this.extent[0] > this.extent[2])
					this.extent[2] = tmpExtent[0] + tmpExtent[2] - this.extent[0];
					
				if (tmpExtent[1] + tmpExtent[3] - this.extent[1] > this.extent[3])
					this.extent[3] = tmpExtent[1] + tmpExtent[3] - this.extent[1];						
			}	
		}
		
		/** Clears all frame references, leaving no frames. Does not alter any 
		 * other state (such as mode, frame etc) but it is recommended to call 
		 * rewind() to avoid a crash if the frame index is past the end. 
		 * <b>Does not clear empty animation!</b> */
		public final void clear() {
			// The shared static empty animation is never cleared.
			if (this == empty)
				return;

			// Old slots are nulled because other holders of the array returned by getFrames() see
			// the same array.
			for (int i = 0; i < frames.length; i++)
				frames[i] = null;
			frames = new Drawable[0];
			computeExtent();
			reset();
		}
		
		public final Animation copy() {
			// The clone gets its own array but shares the same Drawable objects.
			Animation clone = new Animation();
			Drawable[] copied = new Drawable[frames.length];
			System.arraycopy(frames, 0, copied, 0, frames.length);
			clone.setFrames(copied);
			clone.frameDelay = this.frameDelay;
			clone.mode = this.mode;
			// Comes after setFrames() so the frame is in range. A finished source (0xffff) is
			// ignored by setFrame, so the clone starts at frame 0.
			clone.setMaxLoops(this.maxLoops);
			clone.parent = this.parent;
			clone.setFrame(this.frame);
			clone.setBounds(this.bounds);
			
			if (sequence != null) {
				clone.sequence = this.sequence;
				// Index -1 makes the next advance step to 0 and show sequence[0], which is also
				// shown now.
				clone.sequenceIndex = -1;
				clone.mode = 2;
				clone.frame = this.sequence[0];
			}
			
			if (paused) {
				clone.pause();
			} else {
				clone.resume();
			}
			
			return clone;
		}
	}
