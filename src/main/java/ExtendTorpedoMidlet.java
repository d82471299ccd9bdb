import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the advert screen before handing over to the game's own screen.
 */
public class ExtendTorpedoMidlet extends WarIII {
    AdvertTorpedoLi advSlip;
    Displayable originCanvas;
    public ExtendTorpedoMidlet()  {
        advSlip= AdvertTorpedoLi.Instance(this);
        originCanvas= Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void startApp() {
        Displayable presentCanvas= Display.getDisplay(this).getCurrent();
        if(originCanvas== advSlip)
            super.startApp();
        else{
            // The constructor may see no current screen yet, so the first one found here, other
            // than the advert, is kept as the game's screen.
            if(presentCanvas!=null && presentCanvas!=advSlip && originCanvas==null)
                originCanvas= presentCanvas;
            if(advSlip.isStartScreen())
                Display.getDisplay(this).setCurrent(advSlip);
            else
                super.startApp();
        }
    }

    public void startOriginApp() {
        if (originCanvas==null){
            // Only the first call builds the game, because WarIII.startApp keeps a static instance
            // and skips setup when it is already set.
            super.startApp();
            originCanvas= Display.getDisplay(this).getCurrent();
            // wait until the game has replaced the advert screen
            while(originCanvas==advSlip)
                originCanvas=Display.getDisplay(this).getCurrent();
        }
        // Setting the screen that is already current would hide it on MicroEmulator, after
        // showing it, and pause the game.
        if (Display.getDisplay(this).getCurrent() != originCanvas)
            Display.getDisplay(this).setCurrent(originCanvas);
        // If showing the stored screen did not take effect, the game start is run again.
        if(!originCanvas.isShown())
            super.startApp();
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
