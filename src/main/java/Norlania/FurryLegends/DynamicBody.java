package Norlania.FurryLegends;

/**
 * Body that moves and rotates on every tick.
 * <p>
 * Each instance keeps a per-tick movement vector (position2) and accumulates
 * an offset and a pending torque (pendingForce) between ticks. Speed and
 * acceleration are derived from the body's shape via setSpeedLevel() and
 * setAccelLevel(). Rotation is independent of the translation direction.
 * While the level is in mode 0 the body keeps its slot in the level's
 * dynamic index up to date.
 */
public class DynamicBody extends Entity {

	public boolean initialized;
	public int heading;
	public int angularSpeed;
	public int accel;
	public byte stateFlag;
	public int stepSize;
	public int slot;
	public int maxSpeed;
	public int accelScale;
	public int minDistance;
	public FixedVector offset;
	public long pendingForce;
	public Matrix2D transform;

	public FixedVector target;
	public boolean keepPosition = true;
	public FixedVector position2;
	public FixedVector snapshot;

	public FixedVector tempA = new FixedVector();
	public FixedVector tempB = new FixedVector();

	public boolean enabled = true;
	/**
	 * Drive added to the offset on every step of the level, like gravity, until it is set again.
	 */
	public FixedVector drive = new FixedVector();

	
	public static int savedLeft;
	public static int savedTop;	   							
	public static int savedRight;
	public static int savedBottom;
    public static FixedVector savedOffset;
    
    /**
     * Resets the shared saved bounds and offset.
     */
    public static void resetShared() {
        savedLeft   = 0;                                                
        savedTop    = 0;
        savedRight  = 0;
        savedBottom = 0;
        savedOffset = null;                                                      
    }

    
	/**
	 * Calculates and sets the maximum speed based on an integer speed level and
	 * the body's shape.
	 * 
	 * @param speedLevel the speed level to set
	 */
	public void setSpeedLevel(int speedLevel) {

		// Only the part count picks the formula. With three or more parts the same length sum
		// gives half the two-part value: sum 1000 and level 2048 give 2000 versus 1000.
		if (getShape().parts.length == 1) {

			setMaxSpeed(speedLevel * 10);

		} else if (getShape().parts.length == 2) {

			setMaxSpeed(getShape().getLengthSum() * speedLevel >> 10);

		} else {

			setMaxSpeed(getShape().getLengthSum() * speedLevel >> 11);
		}
	}

	/**
	 * Calculates and sets the acceleration magnitude based on an integer value
	 * and the body's shape.
	 * 
	 * @param accelLevel the acceleration level to set
	 */
	public void setAccelLevel(int accelLevel) {

		if (getShape().parts.length == 1) {

			// Single-part shapes get no acceleration
			setAcceleration(0);

		} else {

			// The result is in the 10-bit shifted form setAcceleration expects. Weighted sum 300,
			// level 2 and length sum 100 give 614400 / 100 / 6 = 1024, so accel becomes 1.
			setAcceleration((getShape().getWeightedSum() * accelLevel << 10) / getShape().getLengthSum() / 6L);
		}
	}

	/**
	 * Sets the body's orientation, without any effect on the translation direction.
	 * 
	 * @param angle the new heading
	 */
	public void setHeading(int angle) {

		// The raw argument is compared, so an angle exactly one cycle away still rebuilds the
		// matrix and resyncs.
		if (heading != angle) {

			heading = CollisionChecks.wrapAngle(angle);

			transform.setRotation(heading);

			// Rotating changes the polygon, so the bounds and the dynamic index must be refreshed.
			syncPosition();
		}
	}

	/**
	 * Sets the angular speed, added to the heading on every tick.
	 * 
	 * @param speed the angular speed to set
	 */
	public void setAngularSpeed(int speed) {

		angularSpeed = speed;
	}

	/**
	 * Recalculates the axis aligned bounding box and updates the dynamic index.
	 */
	public void syncPosition() {
		// The old box must be saved before updateBounds overwrites minX to maxY. These fields are
		// static, so they hold the box of whichever body synced last.
		if (level.getMode() == 0) {
			savedLeft   = minX;
			savedTop    = minY;
			savedRight  = maxX;
			savedBottom = maxY;
		}

		updateBounds();
		if (level.getMode() == 0) {
			// slot must be this body's entry in the dynamic index. In other modes the index is not
			// touched.
			level.dynamicIndex.markBounds(slot, this);
		}
	}
	
	/**
	 * Advances the body by one tick.
	 */
	public void advance() {

		if (level == null) {

			Canvas.reportError((byte) 6);
			return;
		}
		
		// Bodies created with speed level zero never move or rotate here.
		if (maxSpeed == 0)
			return;
		
		// Without keepPosition the per-tick vector restarts from zero instead of carrying over.
		if (!keepPosition) {
			position2.x = 0;
			position2.y = 0;
		}
		
		// Count the ticks in which the body has been nearly at rest and stop it once there are too many
		long settleDistanceThreshold = level.getSqDistLimit();
		// A limit of -1 disables settling. A negative stateFlag (stopped or locked) is never
		// counted.
		if (settleDistanceThreshold != -1 && stateFlag >= 0) {
			
			FixedVector velocity = position2;
					
			if (velocity.lengthSquared() < settleDistanceThreshold) {
				
				int angularSpeed = this.angularSpeed;
				
				int threshold = level.getRestAngularSpeed();
				if (angularSpeed < 0)
					angularSpeed = -angularSpeed;
					
				if (angularSpeed < threshold) {
					
					// The body is stable
					stateFlag++;
					// The body stops on the first quiet tick after the count passes
					// getRestTicks(). A limit of 3 stops it on the fourth consecutive quiet tick.
					// Any moving or turning tick resets the count.
					if (stateFlag > level.getRestTicks()) {
												
						stop();
						return;
					}
				} else
					// Not stable
					stateFlag = 0;
			} else
				// Not stable
				stateFlag = 0;
		}
						
		// Save the current velocity
		int velocityX = position2.x;
		// This is read before this tick's offset is added, so an impulse moves the position only
		// on the following tick.
		int velocityY = position2.y;
		
		// Rotate
		heading = CollisionChecks.wrapAngle(heading + angularSpeed);
		// The heading is always wrapped, but the matrix is rebuilt only while turning.
		if (angularSpeed != 0)
			transform.setRotation(heading);
		
		// Apply translation velocity
		offset.scaleShift(stepSize, 3);
		// scaleShift alters offset in place, which clearPending then discards at the end of the
		// tick.
		position2.add(offset);
			
		// Apply rotation acceleration
		if (accel > 0)
			angularSpeed += pendingForce * accelScale >> 30;
				
		if (target != null) {
		}
				
		// Update bounding box
		FixedVector position = getPosition();
		position.x += velocityX;
		position.y += velocityY;
		// Bounds are refreshed before onMove, so listeners see the new box.
		syncPosition();
		
		// Notify listener
		onMove();
		
		// Reset variables
		clearPending();
	}

	/**
	 * Gets whether this body is enabled.
	 * 
	 * @return true if enabled; otherwise, false
	 */
	public boolean isEnabled() {
		
		return enabled;
	}
	
	/**
	 * Resets the outstanding offset and pending force to zero. Called at the end of each call to advance().
	 */
	public void clearPending() {
		
		offset.reset();
		pendingForce = 0;
	}
	
	/**
	 * Fires after each position update. Override to respond to movement.
	 */
	public void onMove() {
	}

	/**
	 * Gets whether this body has been stopped.
	 * 
	 * @return true if stopped, otherwise false
	 */
	public boolean isStopped() {
		// -2 is the locked state and does not count as stopped. Values of zero or more are the
		// quiet-tick count.
		return stateFlag == -1;
	}

	/**
	 * Stops this body, unless its state is locked (-2). A stopped body no
	 * longer moves or rotates until restart() is called.
	 */
	public void stop() {

		// This has the same effect as halt(). Stop, halt and restart never overwrite -2.
		if (stateFlag != -2)
			stateFlag = -1;
	}

	/**
	 * Stops this body, unless its state is locked (-2). The body remains
	 * stopped until restart() is called.
	 */
	public void halt() {

		if (stateFlag != -2)
			stateFlag = -1;
	}

	/**
	 * Restarts movement or rotation of a stopped body, unless its state is
	 * locked (-2).
	 */
	public void restart() {

		if (stateFlag != -2) {
			stateFlag = 0;
			// Drops impulses queued while the body was stopped.
			clearPending();
		}
	}

	/**
	 * Sets a new value for the maximum speed and updates the step size derived
	 * from it.
	 * 
	 * @param maxSpeed the maximum speed to set, shifted left by 10 bits
	 */
	public void setMaxSpeed(long maxSpeed) {

		// Store the value
		this.maxSpeed = (int) (maxSpeed >> 10);
		// The argument carries 10 fractional bits: 5120 stores 5, and anything below 1024 stores 0
		// and reports error 1.
		if (this.maxSpeed <= 0)
			Canvas.reportError((byte) 1);
	
		// Update stepSize
		stepSize = (int) (1099511627776L / maxSpeed);
		if (stepSize <= 0)
			Canvas.reportError((byte) 1);
	}
					
	/**
	 * Moves this body to the specified location and heading.
	 * 
	 * @param position the target location
	 * @param angle the new heading
	 */
	@Override
	public void teleport(FixedVector position, int angle) {

		// The superclass sets the position first. The matrix then follows the new heading before
		// the body is added to the level.
		super.teleport(position, angle);
		
		heading = angle;
		transform.setRotation(heading);
		
		this.level.addBody(this, true);					
		// translate() refuses to move the body until this is set.
		initialized = true;
	}
	
	/**
	 * Initializes the body.
	 * 
	 * @param level the level the body belongs to
	 * @param shape the body's shape
	 * @param friction the friction, stored as width
	 * @param restitution the restitution, stored as height
	 * @param speedLevel the speed level; zero leaves the body without speed and acceleration
	 * @param withSnapshot whether to create the snapshot vector
	 */
	public void init(Canvas level, ShapeModel shape, int friction, int restitution, int speedLevel, boolean withSnapshot) {
		
		super.init(level, shape, friction, restitution);
	
		// This is static, so each init replaces the offset shared by all bodies.
		savedOffset = new FixedVector();
		usePolygonBounds = true;

		offset = new FixedVector();
		pendingForce = 0;
		position2 = new FixedVector();
		angularSpeed = 0;
		transform = new Matrix2D();

		if (speedLevel == 0) {

			// Body without speed and acceleration
			maxSpeed = 0;
			accel = 0;
			stepSize = 0;
			accelScale = 0;
		} else {

			// Set speed
			setSpeedLevel(speedLevel);

			// Set acceleration
			setAccelLevel(maxSpeed);
		}

		// Dynamic body stopped flags
		stateFlag = 0;

		// Stays false until teleport() adds the body to the level.
		initialized = false;

		if (withSnapshot) {
			
			snapshot = new FixedVector();
			minDistance = Integer.MAX_VALUE;
		} 
	}

	/**
	 * Sets a new value for the acceleration and updates the scale factor
	 * derived from it. Zero disables acceleration.
	 * 
	 * @param acceleration the acceleration to set, shifted left by 10 bits
	 */
	public void setAcceleration(long acceleration) {

		// Store the value
		accel = (int) (acceleration >> 10);
		if (accel < 0)
			Canvas.reportError((byte) 2);

		// Update accelScale
		accelScale = (accel == 0 ? 0 : (int) (1099511627776L / acceleration));
		if (accelScale <= 0 && accel != 0)
			Canvas.reportError((byte) 2);
	}

	/**
	 * Adds a vector to the body's offset register.
	 * 
	 * @param impulse the vector to add
	 */
	public void addImpulse(FixedVector impulse) {
		
		offset.add(impulse);
	}

	/**
	 * Adds a vector to the body's offset register and the torque it causes,
	 * applied at the given point, to the pending force.
	 * 
	 * @param impulse the vector to add
	 * @param center the point the vector is applied at
	 */
	public void applyForce(FixedVector impulse, FixedVector center) {
		
		// Apply the force to the entity's offset
		offset.add(impulse);
		
		// Convert the offset from the body's position to torque
		tempA.copyFrom(center);
		// Lever arm from the body's position to the point where the impulse is applied.
		tempA.decrease(getPosition());
		// The torque is the negated cross product. It is only used on the next advance when accel
		// is positive.
		pendingForce -= impulse.cross(tempA);
	}
	
	public void addOffset(FixedVector direction) {
						
		// Add the direction scaled by the maximum speed to the offset
		offset.x += (long) direction.x * maxSpeed >> 10;
		offset.y += (long) direction.y * maxSpeed >> 10;
	}

	/**
	 * Sets whether this body is enabled.
	 * 
	 * @param enabled the new state
	 */
	public void setEnabled(boolean enabled) {
		
		this.enabled = enabled;
	}
	
	public void setHorizontalSpeed(int x) {

		drive.x = x;
	}

	public int getHorizontalSpeed() {

		return drive.x;
	}

	public void setVerticalSpeed(int y) {

		drive.y = y;
	}

	/**
	 * Translates the unit by the given direction.
	 * 
	 * @param direction the direction to translate by
	 */
	public void translate(FixedVector direction) {

		// Check if the unit has been added
		if (!initialized) {

			Canvas.reportError((byte) 15);
			return;
		}
		
		// Moves the position directly, bypassing offset, and updates the bounds at once.
		getPosition().add(direction);

		syncPosition();
	}

	@Override
	public FixedVector getCenter() {
		return position2;
	}

	@Override
	public int getOffset() {
		return angularSpeed;
	}

	@Override
	public int getAngle() {
		return heading;
	}

	@Override
	public Matrix2D getMatrix() {
		return transform;
	}

	@Override
	public int getStiffness() {
		return stepSize;
	}

	@Override
	public int getDamping() {
		return accelScale;
	}

	@Override
	public int getRadius() {
		return maxSpeed;
	}
}
