/*
 * Pooled tree of UI windows in which each node's numeric type chooses, in dispatch and paint, the
 * GameCanvas update and draw routine that handles it. init prepares a node for its type; several
 * types obtain child nodes from the pool and set their key bindings, page sizes and starting list
 * entries. recycle returns a whole subtree to the pool. dispatch passes through inactive nodes
 * down to active ones, while show and hideWindow move activity between a child and its parent. Tap
 * input travels through static fields that handleTap reads.
 */
import javax.microedition.lcdui.Graphics;

public final class ViewNode implements FontTables{
    /**
     * Set by addChild and cleared by removeChildAt and clearState.
     */
    ViewNode parent;
    /**
     * Allocated with room for eight in the constructor and never grown; addChild writes at
     * childCount, so a node holds at most eight children.
     */
    ViewNode children[];
    int childCount;
    /**
     * Set by init; dispatch and paint switch on it.
     */
    int type;
    /**
     * paint tests this for the node itself only; its children are tested one by one.
     */
    boolean visible;
    /**
     * Index into GameCanvas.menuCursors; handleTap writes the cursor at this index, and init and
     * the setup methods zero it.
     */
    int stateId;
    /**
     * When true, dispatch runs this node's update and does not descend; when false, dispatch
     * forwards to the children.
     */
    boolean active;
    /**
     * Raised by the constructor, init, show and setActiveChild; the next dispatch clears it and,
     * unless flagC is set, skips the update.
     */
    boolean dirty;
    /**
     * Checked by hideWindow only when the node has no parent.
     */
    boolean isRoot;
    int textId;
    int extraB;
    int amount;
    /**
     * Tap state shared by all nodes: tapKind selects the action in handleTap, tapRow is the cursor
     * row for kind 1, and kind 2 raises tapConfirmed.
     */
    static boolean tapped = false;
    static int tapKind = -1;
    static int tapRow = -1;
    static boolean tapConfirmed = false;
    /**
     * Growable list filled by addParam; init allocates eight slots when it is null, and clearState
     * drops it.
     */
    int[] params;
    int paramCount;
    /**
     * init sets 20 for type 17 and 15 for type 30.
     */
    int timeout;
    /**
     * init sets -1; type 27 and the settings list also reset it on their list child.
     */
    byte choice;
    boolean flagG;
    /**
     * The setup methods store an entry count here for list nodes, for example the number of
     * settings entries after the list head.
     */
    int value;
    int pageSize;
    int topRow;
    int indexK;
    /**
     * setKeys stores the next, previous and confirm key codes at indices 0, 1 and 2.
     */
    int[] keys;
    /**
     * setPageKeys stores the next-page code at index 0 and the previous-page code at index 1.
     */
    int[] pageKeys;
    int focusIndex;
    boolean flagO;
    /**
     * Shared by all nodes: when set, a dirty node still updates on that dispatch, and the flag is
     * consumed.
     */
    static boolean flagC;
    /**
     * This and topEntry point into a RangeNode list; the setups start both at the first node after
     * the list head.
     */
    RangeNode cursorEntry;
    RangeNode topEntry;
   
    static ViewNode obtain()
    {
      // Pops the node at poolTop without clearing its fields, so callers run init on it next; with
      // 32 pooled nodes, a 33rd obtain without a recycle reads index -1 and throws.
      ViewNode node = pool[poolTop];
      System.out.println("CWnd GetInstance:s_poolIdleID="+poolTop);
      poolTop--;
      return node;
    }
    
    final void recycle()
    {
    	// Children are returned depth first and their slots nulled before this node goes back on
    	// the pool; childCount stays as it was until init zeroes it on reuse.
    	for(int i=0;i<childCount; i++) {
    		children[i].recycle();
    		children[i]=null;
    	}
    	clearState();
      poolTop++;
      pool[poolTop] = this;
    }

    final void dispatch() {
        // A dirty node spends this dispatch clearing the flag and returns without updating itself
        // or reaching its children, unless flagC is set, which is cleared instead; so every node
        // skips its first dispatch after init or show.
        if (dirty) {
            dirty = false;
            if (!flagC)
                return;
            else
                flagC = false;
        }
        if (active) {
            // Types 3 and 4 share the dialog routine; types with no case here, such as 13 to 16 or
            // 37, do nothing on dispatch.
            switch (type) {
                case 1:
                    GameCanvas.updateMainWindow(this);
                    break;

                case 2:
                    GameCanvas.updateTextBox(this);
                    break;

                case 3:
                case 4:
                    GameCanvas.updateDialog(this);
                    break;

                case 5:
                    GameCanvas.updateInfoPanel(this);
                    break;

                case 6:
                    GameCanvas.updateOptionList(this);
                    break;

                case 7:
                    GameCanvas.updateCounter(this);
                    break;

                case 8:
                    GameCanvas.updateGrid(this);
                    break;

                case 9:
                    GameCanvas.updateResetScreen(this);
                    break;

                case 10:
                    GameCanvas.updateStatePanel(this);
                    break;

                case 11:
                    GameCanvas.updateCatalogue(this);
                    break;

                case 12:
                    GameCanvas.updateMenuList(this);
                    break;
                case 17:
                    GameCanvas.updateTimedHint(this);
                    break;
                case 18:
                    GameCanvas.updateFrame(this);
                    break;

                case 19:
                    GameCanvas.updatePopup(this);
                    break;
    	        case 24:
                    GameCanvas.updateTimerList(this);
                    break;

                case 26:
                    GameCanvas.updateItemMenu(this);
                    break;
            	    case 25:
                    GameCanvas.updateHeaderList(this);
                    break;

                case 23:
                    GameCanvas.updateDoublePanel(this);
                    break;

                
                case 27:
                    GameCanvas.updateUnitItems(this);
                    break;

                case 29:
                    GameCanvas.updateSettingsList(this);
                    break;
                case 30:
                    GameCanvas.updateNotice(this);
                    break;
                case 38:
                    GameCanvas.updateResult(this);
                    break;
                    
                case 31:
                	 GameCanvas.updateMessage(this);
                	break;
                case 36:
                    GameCanvas.updateSpecial(this);
                    break;
                default:
                    break;
            }

            // tapped and tapConfirmed are static, so clearing them here resets them for every node,
            // not just this one.
            if (tapped) {
                tapped = false;
                tapConfirmed = false;
            }
        } else {
            // An inactive node only forwards to its children in index order, skipping null slots,
            // so input reaches the active nodes below it.
            for (int i = 0; i < childCount; i++) {
                if (null == children[i])
                    continue;
                
                children[i].dispatch();
            }
        }

    }

    final void init(int type) {
        childCount = 0;
        paramCount = 0;
        this.type = type;
        focusIndex = -1;
        choice = -1;
        value = 0;
        // clearState drops params on recycle, so a reused node gets a fresh eight-slot array here.
        if (null == params) {
            params = new int[8];
        }
 
        // Every init zeroes menuCursors[30] through this default; types in the switch then take
        // their own stateId, while types 10, 17, 27, 29, 30 and 38 keep 30.
        stateId = 30;  
        GameCanvas.menuCursors[stateId] = 0;
        switch (type) {
            case 1: // '\001'
                stateId = 0;
                break;

            case 2: // '\002'
                stateId = 23;
                break;

            case 3: // '\003'
            case 4: // '\004'
                stateId = 23;
                // Types 3 and 4 also reset menuCursors[23]; type 2 shares stateId 23 but leaves
                // that cursor as it was.
                GameCanvas.menuCursors[stateId] = 0;
                break;

            case 5: // '\005'
                stateId = 1;
                GameCanvas.resetScreen();
                break;

            case 6: // '\006'
                stateId = 2;
                paramCount = 0;
                // Copies the first optionCount ids from GameCanvas.optionIds through addParam.
                for (int i = 0; i < GameCanvas.optionCount; i++) {
                        addParam(GameCanvas.optionIds[i]);
                }

                break;

            case 7: // '\007'
                setupCounter();
                break;
    
            case 8: // '\b'
                setupGrid();
                break;

            case 9: // '\t'
                setupResetScreen();
                break;

            case 10: // '\n'
                // Type 10 keeps stateId 30 yet resets menuCursors[8].
                GameCanvas.menuCursors[8] = 0;
                break;

            case 11: // '\013'
                setupCatalogue();
                break;

            case 12: // '\f'
                setupMenuList();
            break;

            case 17: // '\021'
                timeout = 20;
                break;
                
        case 18: // '\022'
            setupFrame();
            break;

        case 23: // '\027'
            setupDoubleChild();
            break;

        case 24: // '\030'
            setupTimerList();
            break;

        case 25: // '\031'
                      setupHeaderList();
            break;

        case 26: // '\032'
        	stateId = 12;
        	GameCanvas.menuCursors[12] = 0;
            GameCanvas.menuCursors[13] = 0;
            // count includes the list head, so a head followed by three entries gives value 3.
            value = GameCanvas.menuList.count() - 1;
            break;

        case 27: // '\033'
            pageSize = 4;
            // Type 27 builds one four-row type-12 list child, while the cursor and top entries are
            // kept on this parent rather than the child.
            ViewNode add = obtain();
            add.init(12);
            addChild(add);
            add.pageSize = pageSize;
            GameCanvas.menuCursors[add.stateId] = 0;
            add.topRow = 0;
            add.setKeys(GameCanvas.KEY_DOWN, GameCanvas.KEY_UP, GameCanvas.KEY_CONFIRM, false);
            cursorEntry = null;
            topEntry = null;
            // show makes the list child active and this node inactive, so dispatch now reaches the
            // child.
            add.show();
            add.choice = -1;
            if (GameCanvas.currentUnit.listSkills) {
                // The skill list's head node is counted, hence the minus one; itemCount is used
                // unchanged for the plain item list.
                add.value = GameCanvas.currentUnit.skillList.count() - 1;
                cursorEntry = GameCanvas.currentUnit.skillList.next;
                topEntry = cursorEntry;
            } else {
                add.value = GameCanvas.currentUnit.itemCount();
                cursorEntry = GameCanvas.currentUnit.itemList.next;
                topEntry = cursorEntry;
            }
            break;

        case 29: // '\035'
            setupSettingsList();
            break;

        case 30: // '\036'
            timeout = 15;
            break;

        case 38:
            GameCanvas.menuCursors[33] = 0;
            break;
        }
        
            // These run for every type after the switch, so each init leaves the node dirty and
            // its first dispatch skips the update unless flagC is set.
            extraB = 0;
            dirty = true;
            paramCount = 0;
            indexK = -1;
       
    }
    private void setupDoubleChild() {
      ViewNode add;
      stateId = 18;
      value = 2;
      // Two hidden, inactive children: a type-24 node at index 0 and a type-25 node at index 1,
      // each building its own children during its init.
      add = obtain();
      add.init(24);
      addChild(add);
      add.active = false;
      add.visible = false;
      add = obtain();
      add.init(25);
      addChild(add);
      add.active = false;
      add.visible = false;
      GameCanvas.menuCursors[stateId] = 0;
    }
   private void setupResetScreen() {
        stateId = 9;
        GameCanvas.resetScreen();
        GameCanvas.menuCursors[stateId] = 0;
    }
    private void setupTimerList() {
        stateId = 17;
        pageSize = 4;
        topRow = 0;
        // count includes the timer list head, hence the minus one: a head followed by five timers
        // gives 4.
        value = GameCanvas.timerList.count() - 1;
        // Children in order are a list (index 0), a text box with text 1207 (index 1) and a
        // type-17 hint (index 2); setActiveChild indices follow this order.
        ViewNode add = obtain();
        add.init(12);
        addChild(add);
        // Replaces the stateId 26 that init gave type 12, so this list uses menuCursors[29].
        add.stateId = 29;
        add.active = false;
        add.visible = false;
        add.value = 99;
        add.pageSize = pageSize;
        topEntry = GameCanvas.timerList.next;
        cursorEntry = topEntry;
        add.setKeys(GameCanvas.KEY_DOWN, GameCanvas.KEY_UP, GameCanvas.KEY_CONFIRM, false);
        ViewNode addx = obtain();
        addx.init(2);
        addChild(addx);
        addx.active = false;
        addx.visible = false;
        addx.textId = 1207;
        GameCanvas.menuCursors[stateId] = 0;
        ViewNode add2 = obtain();
        add2.init(17);
        addChild(add2);
        add2.active = false;
        add2.visible = false;
    }
    private void setupHeaderList() {
        stateId = 17;
        pageSize = 4;
        topRow = 0;
        ViewNode addx = obtain();
        addx.init(12);
        addChild(addx);
        // The row count goes on this node rather than the list child, which is left with the 0
        // from init.
        value = GameCanvas.countHeaders();
        addx.stateId = 29;
        addx.active = false;
        addx.visible = false;
        addx.pageSize = pageSize;
        addx.setKeys(GameCanvas.KEY_DOWN, GameCanvas.KEY_UP, GameCanvas.KEY_CONFIRM, false);
        ViewNode add2 = obtain();
        add2.init(2);
        addChild(add2);
        add2.active = false;
        add2.visible = false;
        add2.textId = 1208;
        GameCanvas.menuCursors[stateId] = 0;
        ViewNode  add3 = obtain();
        add3.init(17);
        addChild(add3);
        add3.active = false;
        add3.visible = false;
            
    }

     private void setupGrid() {
        stateId = 28;
        GameCanvas.menuCursors[stateId] = 0;
        ViewNode add = obtain();
        add.init(12);
        addChild(add);
        add.active = false;
        // Both list children end up with stateId 26 and therefore share menuCursors[26].
        add.stateId = 26;
        GameCanvas.menuCursors[add.stateId] = 0;
        add.pageSize = 3;
        add.topRow = 0;
        add.setKeys(GameCanvas.KEY_DOWN, GameCanvas.KEY_UP, GameCanvas.KEY_CONFIRM, false);
        // Left and right page the first list, while the second list uses them as its next and
        // previous keys.
        add.setPageKeys(GameCanvas.KEY_RIGHT, GameCanvas.KEY_LEFT);
        add.cursorEntry = null;
        add.topEntry = null;
        // The unit found here feeds the first list: its itemCount becomes the row count, and both
        // entries start at the first item after the list head.
        int gridIndex = GameCanvas.findUnitIndex(0, 0, 13, 1);
        add.value = GameCanvas.units[gridIndex].itemCount();
        add.cursorEntry = GameCanvas.units[gridIndex].itemList.next;
        add.topEntry = GameCanvas.units[gridIndex].itemList.next;
        ViewNode add2 = obtain();
        add2.init(12);
        addChild(add2);
        add2.active = false;
        add2.visible = false;
        add2.value = GameCanvas.sideListSize;
        add2.stateId = 26;
        add2.setKeys(GameCanvas.KEY_RIGHT, GameCanvas.KEY_LEFT, GameCanvas.KEY_CONFIRM, false);
        ViewNode add3 = obtain();
        add3.init(17);
        addChild(add3);
        add3.active = false;
        add3.visible = false;
    }
     
 private void setupCounter() {
      ViewNode add = obtain();
      add.init(12);
      addChild(add);
      // The first list child uses stateId 4, four rows and page keys; the second keeps the stateId
      // 26 that init gave type 12.
      add.stateId = 4;
      add.active = false;
      add.visible = false;
      add.value = 4;
      add.pageSize = 4;
      add.setKeys(GameCanvas.KEY_DOWN, GameCanvas.KEY_UP, GameCanvas.KEY_CONFIRM, false);
      add.setPageKeys(GameCanvas.KEY_RIGHT, GameCanvas.KEY_LEFT);
      ViewNode add2 = obtain();
      add2.init(12);
      add2.active = false;
      addChild(add2);
      add2.visible = false;
      add2.pageSize = 4;
      add2.setKeys(GameCanvas.KEY_DOWN, GameCanvas.KEY_UP, GameCanvas.KEY_CONFIRM, false);
      stateId = 3;
      amount = 0;
      ViewNode add3 = obtain();
      add3.init(17);
      addChild(add3);
      add3.active = false;
      add3.visible = false;
      // The counter's own cursor, matching stateId 3 set above.
      GameCanvas.menuCursors[3] = 0;
  }
 
    private void setupCatalogue() {
        stateId = 6;
        ViewNode add = obtain();
        add.init(12);
        addChild(add);
        add.active = false;
        add.visible = false;
        add.pageSize = 4;
        // countDisplayItems(1) gives the row count, and both entries start at the first display
        // list node after its head.
        add.value = GameCanvas.countDisplayItems(1);
        add.cursorEntry = null;
        add.topEntry = null;
        add.cursorEntry = GameCanvas.displayList.next;
        add.topEntry = GameCanvas.displayList.next;
        add.setKeys(GameCanvas.KEY_DOWN, GameCanvas.KEY_UP, GameCanvas.KEY_CONFIRM, false);
        ViewNode add2 = obtain();
        add2.init(12);
        addChild(add2);
        add2.active = false;
        add2.visible = false;
        add2.value = GameCanvas.sideListSize;
        add2.setKeys(GameCanvas.KEY_RIGHT, GameCanvas.KEY_LEFT, GameCanvas.KEY_CONFIRM, false);
        ViewNode add3 = obtain();
        add3.init(2);
        addChild(add3);
        add3.active = false;
        add3.visible = false;
        ViewNode add4 = obtain();
        add4.init(17);
        addChild(add4);
        add4.active = false;
        add4.visible = false;
        // Fifth child, of type 37, which has no case in dispatch or paint, so it neither updates
        // nor draws itself.
        ViewNode add5 = obtain();
        add5.init(37);
        add5.active = false;
        add5.visible = false;
        addChild(add5);
    }
  private void setupMenuList() {
      stateId = 26;
      paramCount = 0;
      topRow = 0;
  }
 
    private void setupFrame() {
        stateId = 16;
        value = 4;
    }
    
    private void setupSettingsList() {
        pageSize = 4;
        RangeNode n = GameCanvas.settingList.next;
        int i = 0;
        
        ViewNode add = obtain();
        add.init(12);
        addChild(add);
        // show makes this list child active and this node inactive, so dispatch reaches the list.
        add.show();
        add.pageSize = 4;
        add.setKeys(GameCanvas.KEY_DOWN, GameCanvas.KEY_UP, GameCanvas.KEY_CONFIRM, false);
        // The child's stateId is the 26 from init(12).
        GameCanvas.menuCursors[add.stateId] = 0;
        add.topRow = 0;
        cursorEntry = null;
        topEntry = null;
        add.cursorEntry = n;
        add.topEntry = n;
        add.choice = -1;
        // Counts the entries after the settings list head by following next links; an empty list
        // gives 0.
        while (null != n) {
             i++;
             n = n.next;
        }
        add.value = i;
        ViewNode add2 = obtain();
        add2.init(17);
        addChild(add2);
        add2.visible = false;
        add2.active = false;
        GameCanvas.messageId = 1311;
    }

    private void addParam(int param) {
        // Grows by eight slots when full, keeping the old contents; a ninth parameter turns an
        // 8-slot array into a 16-slot one.
        if (paramCount >= params.length) {
            int n[] = new int[params.length + 8];
            System.arraycopy(params, 0, n, 0, params.length);
            params = null;
            params = n;
        }
        params[paramCount] = param;
        paramCount++;
    }

    final void hideWindow() {
        // Closing a child hands activity back to its parent and marks the parent dirty, so the
        // parent skips one update; a parentless node clears all windows and resumes the game only
        // if isRoot, and otherwise just goes inactive.
        if (null != parent) {
            parent.active = true;
            parent.dirty = true;
        } else if (isRoot) {
        	System.out.println("顶窗口关闭");
            GameCanvas.clearWindows();
            GameCanvas.resumeGame();
        }
        active = false;
    }

    final void setActiveChild(int nActive) {
        // The child at nActive becomes active and dirty and all others inactive; an out-of-range
        // index such as -1 deactivates every child. Visibility is not touched.
        for (int i = 0; i < childCount; i++) {
            if (nActive == i) {
                children[i].active = true;
                children[i].dirty = true;
            } else {
                children[i].active = false;
            }
        }

    }

    /**
     * Does what hideWindow does and also hides the node, so paint stops drawing it.
     */
    final void close() {
        hideWindow();
        visible = false;
    }

    final void show() {
        // Only the direct parent is deactivated, which makes dispatch pass through it to this
        // node.
        if (null != parent)
            parent.active = false;
        active = true;
        visible = true;
        dirty = true;
        extraB = 0;
    }

    final void paint(Graphics gPatch) {
        // The node draws itself only when visible, but the child loop below runs either way, so
        // visible children of a hidden node are still drawn.
        if (visible){
            switch (type) {
                default:
                    break;

                case 13: // '\r'
                    GameCanvas.drawSplash(gPatch);
                    break;

                case 14: // '\016'
                    GameCanvas.drawLogo(gPatch);
                    break;

                case 15: // '\017'
                    GameCanvas.drawLoading(gPatch);
                    break;

                case 16: // '\020'
                    GameCanvas.drawBorder(gPatch);
                    break;

                case 17: // '\021'
                    GameCanvas.drawTimedHint(gPatch);
                    break;

                case 18: // '\022'
                    GameCanvas.drawFrame(gPatch);
                    break;

                // Type 19 draws nothing itself; its visible children are still painted.
                case 19: // '\023'
                    break;

                case 23: // '\027'
                    GameCanvas.drawDoublePanel(gPatch, this);
                    break;

                case 24: // '\030'
                    GameCanvas.drawTimerList(gPatch, this);
                    break;

                case 25: // '\031'
                    GameCanvas.drawHeaderList(gPatch, this);
                    break;

                case 26: // '\032'
                    GameCanvas.drawItemMenu(gPatch, this);
                    break;

                case 27: // '\033'
                    GameCanvas.drawUnitItems(gPatch, this);
                    break;

                case 29: // '\035'
                    GameCanvas.drawSettingsList(gPatch, this);
                    break;

                case 30: // '\036'
                    GameCanvas.drawNotice(gPatch);
                    break;
                case 38:
                    GameCanvas.drawResult(gPatch);
                    break;
                case 31:
                	 GameCanvas.drawMessage(gPatch);
                	 break;
                case 36:
                    GameCanvas.drawSpecial(gPatch,this);
                    break;
                case 1: // '\001'
                    GameCanvas.drawMainWindow(gPatch, this);
                    break;

                case 2: // '\002'
                    GameCanvas.drawTextBox(gPatch, this);
                    break;

                // Types 3 and 4 share the dialog drawing, which is not passed the node.
                case 3: // '\003'
                case 4: // '\004'
                    GameCanvas.drawDialog(gPatch);
                    break;

                case 5: // '\005'
                    GameCanvas.drawInfoPanel(gPatch, this);
                    break;

                case 6: // '\006'
                    GameCanvas.drawOptionList(gPatch, this);
                    break;

                case 7: // '\007'
                    GameCanvas.drawCounter(gPatch, this);
                    break;

                case 8: // '\b'
                    GameCanvas.drawGrid(gPatch, this);
                    break;

                case 9: // '\t'
                    GameCanvas.drawResetScreen(gPatch, this);
                    break;

                case 10: // '\n'
                    GameCanvas.drawStatePanel(gPatch, this);
                    break;

                case 11: // '\013'
                    GameCanvas.drawCatalogue(gPatch, this);
                    break;
                
            }
        }
            // Children paint after their parent in index order, so later children draw over
            // earlier ones.
            for (int i = 0; i < childCount; i++) {
                if (children[i].visible){
                   
                    children[i].paint(gPatch);
                    }
            }

       
    }

    final void addChild(ViewNode pChild) {
     	pChild.parent = this;
    	// Only the parent link is set; callers adjust the child's active and visible flags
    	// themselves.
    	children[childCount] = pChild;
        childCount++;
    }

    final void removeAllChildren() {
        // Each child subtree is recycled but its slot is not nulled; resetting childCount below
        // puts those slots out of reach.
        for (int i = 0; i < childCount; i++){
                children[i].recycle();//递归释放每个子窗口
          }
       childCount = 0;
    }

    final ViewNode removeChildAt(int childIndex) {
        ViewNode pChild = null;
        // Detaches without recycling, so the caller receives the child and must return it to the
        // pool; later children shift down one slot, and the old last slot keeps a stale reference
        // beyond childCount.
        if (childIndex < childCount) {
            pChild = children[childIndex];
            children[childIndex].parent = null;
            for (int i = childIndex; i < childCount - 1; i++) {
                children[i] = children[i + 1];
            }

            childCount--;
        }
        return pChild;
    }

    final void clearState() {
        // Drops arrays and links but leaves childCount, the children array and the flags as they
        // were; init resets childCount on reuse.
        paramCount = 0;
        params = null;
        keys = null;
        pageKeys = null;
        parent = null;
        cursorEntry = null;
        topEntry = null;
    }

    private ViewNode() {
        cursorEntry = null;
        topEntry = null;
        visible = true;
        childCount = 0;
        // Only the constructor allocates this array, so a pooled node keeps the same eight slots
        // for life.
        children = new ViewNode[8];
        active = true;
        type = 0;
        extraB = 0;
        dirty = true;
        isRoot = false;
    }

    private void setKeys(int next, int previous, int confirm, boolean flag) {
        // Allocates only when the array is absent, since clearState drops it on recycle.
        if (keys == null)
            keys = new int[3];
        keys[0] = next;
        keys[1] = previous;
        keys[2] = confirm;
        flagO = flag;
    }

    private void setPageKeys(int next, int previous) {
        if (pageKeys == null)
            pageKeys = new int[2];
        pageKeys[0] = next;
        pageKeys[1] = previous;
    }

    final void handleTap() {
        // tapKind and tapRow are static and shared by all nodes. Case 1 with a negative stateId
        // falls through to break and does nothing.
        switch (tapKind) {
            case 0:
                return;

            case 1:
                if (stateId >= 0) {
                    GameCanvas.menuCursors[stateId] = tapRow;
                    return;
                }
            break;

            // Kind 2 only raises tapConfirmed; dispatch clears it again after the next active
            // update.
            case 2:
                tapConfirmed = true;
            return;

            case 3:
            return;
            
            // Kind 4 returns this node's cursor to row 0; a kind matching no case, such as -1,
            // does nothing.
            case 4:
            if (stateId >= 0) {
                GameCanvas.menuCursors[stateId] = 0;
            }
        break;
        }
       
    }
    
    static void initPool()
    {
      // Must run before the first obtain, since pool starts as null; all 32 slots are filled so
      // that poolTop 31 indexes the top free node.
      pool = new ViewNode[32];
      poolTop=31;
      for (int i = 0; i < 32; i++) {
        pool[i] = new ViewNode();
      }
    }
    
    private static ViewNode pool[];
    static int poolTop;
	
}
