package unnamed;

public class Viewport {
    public int startX;
    public int startY;
    public int originX;
    public int originY;
    public GameCanvas game;
    
    public Viewport(GameCanvas game) {
        this.game = game;
    }
    
    /**
     * World to screen through the camera's startX and startY. With startX 100, world x 130 is
     * drawn at 30.
     */
    public int toLocalX(int x){
        return x - startX;
    }
    
    public int toLocalY(int y){
        return y - startY;
    }
}
