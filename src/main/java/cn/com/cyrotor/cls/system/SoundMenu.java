/*
 * Draws a full-screen prompt in white on black and waits for one of two key codes. One code turns
 * music off, and the other turns it on and starts track 0. Either way, the display then switches
 * to the screen given to the constructor. The screen has no load steps, and it pauses or resumes
 * the shared display as it is hidden or shown.
 */
package cn.com.cyrotor.cls.system;

import javax.microedition.lcdui.Graphics;

import unnamed.BaseScreen;
import unnamed.Display;
import unnamed.MusicPlayer;

public final class SoundMenu extends BaseScreen
{
  private BaseScreen nextScreen;
  private Display game = Display.getInstance();
  /**
   * Both sizes are read once, when the screen is built, so paint keeps using them even if the
   * display size changes later.
   */
  private int width = this.game.screenWidth, height = this.game.screenHeight;

  public SoundMenu(BaseScreen nextScreen)
  {
    this.nextScreen = nextScreen;
  }

  public final int getLoadStepCount()
  {
    return 0;
  }

  /**
   * Reports every load step as done, whatever its index.
   */
  public final boolean loadStep(int step)
  {
    return true;
  }

  public final void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.width, this.height);
    g.setColor(16777215);
    g.setFont(Display.titleFont);
    // The title is centred horizontally with its top at mid-height; the two labels are pinned to
    // the bottom-left and bottom-right corners.
    g.drawString("\u5f00\u542f\u97f3\u4e50", this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.TOP);
    g.setFont(Display.softKeyFont);
    g.drawString("\u5f00", 0, this.height, Graphics.LEFT | Graphics.BOTTOM);
    g.drawString("\u5173", this.width, this.height, Graphics.RIGHT | Graphics.BOTTOM);
  }

  public final void onLeave()
  {
    this.game.repaint();
    // The repaint request is followed by serviceRepaints so it is handled before the next screen
    // takes over.
    this.game.serviceRepaints();
  }

  public final void onKeyPressed(int key)
  {
    switch (key)
    {
    // Code 0 and any unlisted code leave music and the current screen unchanged.
    case 0:
      break;
    case 262144:
      MusicPlayer.setEnabled(false);
      this.game.setScreen(this.nextScreen);
      break;
    case 131072:
      MusicPlayer.setEnabled(true);
      MusicPlayer.play(0);
      this.game.setScreen(this.nextScreen);
    }
  }

  public final void onShow()
  {
    this.game.resume();
  }

  public final void onHide()
  {
    this.game.pause();
  }
}
