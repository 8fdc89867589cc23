/**
 * Runs a tree of pooled tasks that is stepped once per frame through update(). Each task moves
 * from status 0 to 3 through updateStart, begin and run. begin and run branch on action, and most
 * branches hand off to static GameCanvas hooks. initPool must run before obtain. obtain pops a
 * reset task from a fixed pool of 32, and release pushes a task and all its descendants back. A
 * task's own step runs before its children's steps, and Task.dirty is cleared by obtain and by any
 * update that is not finished.
 */
public final class Task
implements FontTables
{
    int marker;
	/**
	 * Holds at most 16 children, which is the array size; addChild does not check this limit.
	 */
	Task[] children;
	int[] values;
	int childCount;
	Sprite[] items; int itemCount = 0;
	/**
	 * Only startMode 0 lets a task leave status 0; any other value keeps it waiting. action picks
	 * the branch in both begin and run.
	 */
	int startMode; int action;
	int unitA; int unitB;
	int unitC; int unitD;
	int unitE; int subMode;
    /**
     * Set to 0 when begin switches the task to running, then counts frames spent in run.
     */
    int timer;
	int status; int flagC;
	/**
	 * Reset to 0 by obtain. Action 3 sets it to 1 and then 2, and action 8 sets it to 1.
	 */
	int result; int flagE;
	private static Task[] pool = null;
	/**
	 * Index of the next free task in pool. It is 31 when the pool is full, and each obtain lowers
	 * it by one.
	 */
	static int poolTop = 0;
    static boolean dirty;
	static int count;
    private Task()
    {
        this.children = new Task[16];
        this.childCount = 0;
        this.items = new Sprite[16];
        this.itemCount = 0;
        this.flagE = 0;
        this.values = new int[70];
    }
    static void initPool()
	{
		Task.pool = new Task[32];
		Task.poolTop = 31;
		for (int i = 0; i < 32; ++i)
		{
			Task.pool[i] = new Task();
		}
	}
    /**
     * Needs poolTop of at least 0, meaning fewer than 32 tasks are out at once. reset clears only
     * the status-related fields, so callers must set action, startMode and the units themselves.
     */
    static Task obtain()
    {
        Task task = Task.pool[Task.poolTop];
        task.reset();
        Task.poolTop--;
        Task.dirty = false;
        return task;
    }
	/**
	 * Releases depth-first, so children go back before their parent. Each task in the tree raises
	 * poolTop once; a parent with two children raises it by 3. childCount stays as it is until the
	 * next reset.
	 */
	final void release()
	{
		for (int i = 0; i < this.childCount; ++i)
		{
			this.children[i].release();
			this.children[i] = null;
		}
		Task.pool[++Task.poolTop] = this;
	}
    final Task firstLeaf()
    {
        Task leaf = this;
        if (this.childCount > 0)
            for (leaf = this.children[0]; leaf.childCount > 0; leaf = leaf.children[0]);
        return leaf;
    }
    final void setUnits(final int unitA, final int unitB, final int unitC, final int unitD, final int unitE)
    {
        this.unitA = unitA;
        this.unitB = unitB;
        this.unitC = unitC;
        this.unitD = unitD;
        this.unitE = unitE;
    }
    /**
     * Returns true when there are no children, because the loop never runs.
     */
    final boolean childrenDone()
    {
        boolean done = true;
        for (int i = 0; i < this.childCount; ++i)
        {
            if (this.children[i].status != 3)
            {
                done = false;
                break;
            }
        }
        return done;
    }
    // status: 0 = waiting to start, 1 = starting, 2 = running, 3 = finished
    final boolean update()
    {
        // done can only start true at status 3. The &= still calls every child's update, so
        // children keep stepping under an unfinished parent. A finished parent with one running
        // child returns false.
        boolean done = false;
        switch (status)
        {
            case 0:
                updateStart();
                break;
            case 1:
                begin();
                break;
            case 2:
                run();
                break;
            case 3:
                done = true;
                break;
            default:
                break;
        }
        for (int i = 0; i < this.childCount; ++i)
        {
            done &= this.children[i].update();
        }
        if (!done)
        {
            Task.dirty = false;
        }
        return done;
    }
    private void updateStart()
    {
        switch (startMode)
        {
            case 0:
                status = 1;
                break;
            default:
                break;
        }
    }
    private void begin()
	{
		// Actions 0, 4 and 8 call their hook before setting timer and status, so any status the
		// hook sets is overwritten. The other hooks run afterwards and can change the status.
		// Actions without a case, such as 6, stay at status 1 and retry begin each frame.
		switch (action)
		{
			case 0:
		    {
                GameCanvas.beginAction0(this);
                this.timer = 0;
                this.status = 2;
                return;
            }
            case 1:
            {
                this.timer = 0;
                this.status = 2;
                GameCanvas.beginAction1(this);
                return;
            }
            case 2:
            {
                this.timer = 0;
                this.status = 2;
                GameCanvas.beginAction2(this);
                return;
            }
            case 3:
            {
                this.timer = 0;
                this.status = 2;
                GameCanvas.beginAction3(this);
                return;
            }
			case 4:
		    {
                GameCanvas.beginAction4(this);
                this.timer = 0;
                this.status = 2;
                return;
            }
			case 5:
		    {
                this.timer = 0;
                this.status = 2;
                GameCanvas.beginAction5(this);
                return;
            }
			case 7:
			{
				this.timer = 0;
				this.status = 2;
				return;
			}
			case 8:
		    {
                GameCanvas.beginAction8(this);
                this.timer = 0;
                this.status = 2;
                return;
            }
			case 9:
		    {
                this.timer = 0;
                this.status = 2;
                GameCanvas.beginAction9(this);
                return;
            }
			case 10:
		    {
                this.timer = 0;
                this.status = 2;
                GameCanvas.beginAction10(this);
                return;
            }
			case 11:
		    {
                this.timer = 0;
                this.status = 2;
                GameCanvas.beginAction11(this);
                return;
            }
			case 12:
	        {
                this.timer = 0;
                this.status = 2;
                GameCanvas.beginAction12(this);
                return;
            }
            case 13:
            {
                this.timer = 0;
                this.status = 2;
                return;
            }
            case 14:
            {
                this.timer = 0;
                this.status = 2;
                return;
            }
            case 15:
            {
                this.timer = 0;
                this.status = 2;
                GameCanvas.beginAction15(this);
                return;
            }
            case 16:
            {
                this.timer = 0;
                this.status = 2;
                GameCanvas.beginAction16(this);
            }
            break;
            default:
            break;
		}
	}
    private void run()
	{        
		// Action 0 finishes and adds a child with action 1 that copies its units. The child is
		// stepped in the same update call, because the child loop reads childCount after run.
		switch (action)
		{
			case 0:
			{
				this.status = 3;
				final Task t = Task.obtain();
				t.setUnits(unitA, unitB, unitC, unitD, unitE);
				t.action = 1;
				t.startMode = 0;
				this.addChild(t);
			}
			break;
			case 1:
			{
				// With no children, action 1 finishes on its first running frame.
				if (this.childrenDone())
				{
					this.status = 3;
				}
			}
			break;
			case 2:
			{
				GameCanvas.runAction2(this);
			}
			break;
			case 3:
			{
				switch (subMode)
				{
					case 0:
					{
						boolean b = true;
						// The wait ends when the timer reaches every item's threshold. If unitB is
						// 1, one statTable value applies to all items; otherwise each item uses
						// stats[25] minus 3, so stats[25]=10 is met at timer 7. With no items, the
						// wait ends at once.
						for (int i = 0; i < itemCount; ++i)
						{
							if (unitB == 1)
							{
								if (timer < GameCanvas.statTable[GameCanvas.selectedIndex][18])
								{
									b = false;
									break;
								}
							}
							else
							{
								if (timer < items[i].stats[25] - 3)
								{
									b = false;
									break;
								}
							}
						}
						if (b)
						{
							result = 1;
							subMode = 1;
						}
						++timer;
					}
					break;
					case 1:
					{
						boolean b = true;
						for (int i = 0; i < itemCount; ++i)
						{
							if (!items[i].finished)
							{
								b = false;
								break;
							}
						}
						if (b)
						{
							result = 2;
							status = 3;
						}
						++timer;
					}
					break;
					default:
					{
						++timer;
					}
					break;
				}
			}
			// Returning here skips the shared ++timer, so action 3 counts one frame per call
			// through its own increments.
			return;
			case 4:
		    {
				GameCanvas.runAction4(this);
			}
			break;
			case 5:
			{
				GameCanvas.runAction5(this);
			}
			break;
			case 7:
			{
			    GameCanvas.runAction7(this);
			}
			break;
			case 8:
			{
				 int limit = 0;
				switch (unitB)
				{
					case 1:
					{
						 limit = GameCanvas.statTable[unitC][20];
					}
					break;
					case 2:
					{
						limit = 0;
					}
					break;
					default:
					break;
				}
				// result becomes 1 only when the timer equals limit exactly. A limit of 0 hits
				// only on the first running frame, when the timer is still 0.
				if (timer == limit)
				{
					result = 1;
				}
				boolean b = true;
				for (int i = 0; i < itemCount; i++)
				{
					if (!items[i].finished)
					{
						b = false;
						break;
					}
				}
				if (b)
				{
					status = 3;
				}
			}
			break;
			case 9:
			{
				status = 3;
			}
			break;
			case 10:
			{
				GameCanvas.runAction10(this);
			}
			break;
			case 11:
			{
				// Action 11 uses the same per-frame hook as action 4.
				GameCanvas.runAction4(this);
			}
			break;
			case 12:
			{
				GameCanvas.runAction12(this);
			}
			break;
			case 13:
			{
				GameCanvas.runAction13(this);
			}
			break;
			case 15:
			{
				GameCanvas.runAction15(this);
			}
			break;
			case 16:
			{
				GameCanvas.runAction16(this);
			}
			break;
			default:
			break;
		}
		++timer;
	}
    final void addItem(final Sprite s)
	{
		items[itemCount] = s;
		++itemCount;
	}
    /**
     * Item slots are not nulled; itemCount=0 is what empties them. The timer, subMode and units
     * keep their values from the task's earlier use.
     */
    private void reset()
    {
        this.childCount = 0;
        int i = 0;
        while (i < this.children.length)
        {
            this.children[i] = null;
            ++i;
        }
        this.status = 0;
        this.result = 0;
        this.itemCount = 0;
        this.flagE = 0;
    }
    final void addChild(final Task task)
	{
		children[childCount] = task;
		++childCount;
	}

}
