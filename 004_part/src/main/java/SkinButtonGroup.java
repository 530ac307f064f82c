/*
 * A panel that owns a list of SkinButtons and, through selectButton, keeps at most one of them
 * selected, acting as an ItemSelectable. A mouse click on a button that is not the current
 * selection selects it and sends an ItemEvent carrying the button's value to every registered
 * listener; selectIndex changes the selection without events. initialize must run before use,
 * because it creates the lists, resets the selection to none and reads the group's name;
 * subclasses draw in refresh.
 */
import java.awt.Cursor;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Vector;

abstract class SkinButtonGroup extends Panel implements SkinComponent, MouseListener, KeyListener, ItemSelectable {
    /**
     * True only while a mouse click is running selectButton.
     */
    protected boolean selectingByMouse = false;
    protected Vector buttons;
    public Skin skin;
    protected Vector itemListeners;
    protected int selectedIndex;
    protected SkinButton selectedButton;

    public void removeItemListener(ItemListener listener) {
        itemListeners.removeElement(listener);
    }
    
    public Object[] getSelectedObjects() {
        return null;
    }
    
    public abstract void refresh();
    
    /**
     * Does nothing when the button is already selected. A null argument deselects every button and
     * sets the index to -1, and a button not in the list is stored with index -1.
     */
    protected void selectButton(SkinButton button) {
        if (button == null || !button.selected) {
            int index = -1;
            for (int i = 0; i < buttons.size(); i++) {
                SkinButton current = (SkinButton) buttons.elementAt(i);
                if (current == button) {
                    index = i;
                    current.select();
                } else {
                    current.deselect();
                }
            }
            selectedButton = button;
            selectedIndex = index;
        }
    }
    
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    public Object getSelectedValue() {
        if (selectedButton != null) {
            return selectedButton.value;
        }
        return null;
    }
    
    public void mouseClicked(MouseEvent event) {
        // Clicking the current selection sends no event.
        if (event.getSource() != selectedButton) {
            selectingByMouse = true;
            selectButton((SkinButton) event.getSource());
            selectingByMouse = false;
            ItemEvent itemEvent = new ItemEvent(this, 0, selectedButton.value, ItemEvent.SELECTED);
            for (int i = 0; i < itemListeners.size(); i++) {
                ((ItemListener) itemListeners.elementAt(i)).itemStateChanged(itemEvent);
            }
        }
    }
    
    public void addItemListener(ItemListener listener) {
        itemListeners.addElement(listener);
    }

    public void mousePressed(MouseEvent event) {
        ((SkinButton) event.getSource()).requestFocus();
    }

    public void keyPressed(KeyEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }
    
    public void keyReleased(KeyEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void selectIndex(int index) {
        // Indexes outside -1 to size-1 are ignored, and -1 clears the selection.
        if (index >= -1 && index <= buttons.size() - 1) {
            if (index == -1) {
                selectButton(null);
            } else {
                selectButton((SkinButton) buttons.elementAt(index));
            }
        }
    }
    
    public void clearSelection() {
        // Empties the button list and the panel and drops the selected button.
        buttons.removeAllElements();
        removeAll();
        selectedButton = null;
        System.gc();
        repaint();
    }

    public void keyTyped(KeyEvent event) {
    }

    public void initialize(Skin skin, ResourceParser reader) throws IOException {
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.skin = skin;
        buttons = new Vector();
        itemListeners = new Vector();
        setLayout(null);
        selectedIndex = -1;
        selectedButton = null;
        // A label word, then the group's quoted name.
        reader.readWord();
        setName(reader.readQuoted());
    }
}
