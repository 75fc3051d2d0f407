/*
 * Animates falling particles in a 240x320 area. initParticles gives every particle one effect type
 * and staggers them above the top edge, and each drawParticles call both moves and draws every
 * particle, so motion speed follows the drawing rate. Each particle is an int row: [0] type, [1]
 * x, [2] y, [3] speed, [4] sway offset, [5] sway limit, [7] flash timer and [8] sway direction.
 * All particles share the single wrapY threshold, which is re-rolled at every respawn, and type 1
 * also flashes the area white through particle 0's timer.
 */
import javax.microedition.lcdui.Graphics;

public final class WeatherEffect {
    private int[][] particles;
    private int particleCount = 100;
    /**
     * Top edge of the effect area; the flash fills from here downwards.
     */
    private int baseY = 34;
    /**
     * Shared respawn line: a particle whose y passes it restarts above the area. Its initial value
     * is in 0..320.
     */
    private int wrapY = (GameUtil.random.nextInt()&0x7fffffff)%(320+1);
    private int counter = 0;
    private int width = 240; private int height = 320;

    public WeatherEffect(int effectType){ initParticles(effectType); }

    /**
     * y grows by the speed first; then the branch for the particle's type respawns it if needed,
     * updates its sway and draws it. A type with no branch is never drawn.
     */
    public final void drawParticles(Graphics g){
        for(int i=0;i<particleCount;i++){
            int k=i;
            particles[k][2] += particles[k][3];
            if(particles[k][0]==0){
                if(particles[k][2] > wrapY){
                    particles[k][1] = (GameUtil.random.nextInt()&0x7fffffff)%(width+1);
                    particles[k][2] = baseY-3;
                    particles[k][3] = (GameUtil.random.nextInt()&0x7fffffff)%5+3;
                    particles[k][5] = (GameUtil.random.nextInt()&0x7fffffff)%6+6;
                    particles[k][4] = (GameUtil.random.nextInt()&0x7fffffff)%6+6;
                    // wrapY is re-rolled in 0..325, so the restart y of wrapY-height lands between
                    // -320 and 5.
                    wrapY = (GameUtil.random.nextInt()&0x7fffffff)%(height+5+1);
                    particles[k][2] = wrapY-height;
                }
                // Sway bounces between limits: the direction flips once the offset passes plus or
                // minus [5]. Example: with limit 8, offset 7 rising gives 8, then 9, then falls
                // back.
                if(particles[k][8]==1) particles[k][4]++; else particles[k][4]--;
                if(particles[k][4] > (particles[k][5]) || particles[k][4] < -(particles[k][5])) particles[k][8] = -(particles[k][8]);
                // Speed sets the size: 7 draws 3x3, 4 to 6 draw 2x2, and 3 draws a single pixel.
                if(particles[k][3] > 6){ g.setColor(255,255,255); g.fillRect(particles[k][1]+particles[k][4], particles[k][2], 3, 3);} 
                else if(particles[k][3] > 3){ g.setColor(255,255,255); g.fillRect(particles[k][1]+particles[k][4], particles[k][2], 2, 2);} 
                else { g.setColor(255,255,255); g.fillRect(particles[k][1]+particles[k][4], particles[k][2], 1, 1);} 
            } else if(particles[k][0]==2){
                if(particles[k][2] > wrapY || particles[k][1]<0){
                    // x respawns in 0..480, up to one area width past the right edge, because
                    // these particles drift 5 pixels left per draw and also respawn once x drops
                    // below 0.
                    particles[k][1] = (GameUtil.random.nextInt()&0x7fffffff)%((width<<1)+1);
                    particles[k][2] = baseY-3;
                    particles[k][3] = (GameUtil.random.nextInt()&0x7fffffff)%5+3;
                    particles[k][5] = (GameUtil.random.nextInt()&0x7fffffff)%8+10;
                    particles[k][4] = (GameUtil.random.nextInt()&0x7fffffff)%8+10;
                    wrapY = (GameUtil.random.nextInt()&0x7fffffff)%(height+5+1);
                    particles[k][2] = wrapY-height;
                }
                // The tint rises with speed; for example, speed 5 gives (238, 205, 221).
                g.setColor(228+(particles[k][3]<<1), 185+(particles[k][3]<<2), 211+(particles[k][3]<<1));
                if(particles[k][8]==1) particles[k][4]++; else particles[k][4]--;
                if(particles[k][4] > (particles[k][5]) || particles[k][4] < -(particles[k][5])) particles[k][8] = -(particles[k][8]);
                if(particles[k][3] > 6){ g.fillRect(particles[k][1], particles[k][2]+particles[k][4], 3, 3);} 
                else if(particles[k][3] > 3){ g.fillRect(particles[k][1], particles[k][2]+particles[k][4], 2, 2);} 
                else { g.fillRect(particles[k][1], particles[k][2]+particles[k][4], 1, 1);} 
                particles[k][1] -= 5;
            } else if(particles[k][0]==1){
                g.setColor(213,241,255);
                if(particles[k][2] > wrapY){
                    // On reaching wrapY, the line leaves three short random strokes at its last
                    // point before it respawns.
                    g.drawLine(particles[k][1]+particles[k][4], particles[k][2], (particles[k][1]+particles[k][4]+((GameUtil.random.nextInt()&0x7fffffff)%10)-5), (particles[k][2]-((GameUtil.random.nextInt()&0x7fffffff)%3))-2);
                    g.drawLine(particles[k][1]+particles[k][4], particles[k][2], (particles[k][1]+particles[k][4]+((GameUtil.random.nextInt()&0x7fffffff)%10)-5), (particles[k][2]-((GameUtil.random.nextInt()&0x7fffffff)%3))-2);
                    g.drawLine(particles[k][1]+particles[k][4], particles[k][2], (particles[k][1]+particles[k][4]+((GameUtil.random.nextInt()&0x7fffffff)%10)-5), (particles[k][2]-((GameUtil.random.nextInt()&0x7fffffff)%3))-2);
                    particles[k][1] = (GameUtil.random.nextInt()&0x7fffffff)%((width<<1)+1);
                    particles[k][3] = (GameUtil.random.nextInt()&0x7fffffff)%10+20;
                    particles[k][5] = (GameUtil.random.nextInt()&0x7fffffff)%6+6;
                    particles[k][4] = (GameUtil.random.nextInt()&0x7fffffff)%6+6;
                    wrapY = (GameUtil.random.nextInt()&0x7fffffff)%(height+5+1);
                    particles[k][2] = wrapY-height;
                }
                // Line length follows speed: 27 to 29 draw the longest stroke, 24 to 26 a middle
                // one, and 20 to 23 the shortest.
                if(particles[k][3] >= 27){ g.drawLine(particles[k][1]+particles[k][4], particles[k][2], (particles[k][1]+particles[k][4])-6, particles[k][2]+10);} 
                else if(particles[k][3] > 23){ g.drawLine(particles[k][1]+particles[k][4], particles[k][2], (particles[k][1]+particles[k][4])-5, particles[k][2]+8);} 
                else { g.drawLine(particles[k][1]+particles[k][4], particles[k][2], (particles[k][1]+particles[k][4])-4, particles[k][2]+6);} 
                particles[k][1] -= 5;
                // Only particle 0 drives the flash. Its counter falls by one per draw, flashes and
                // plays a sound at 2, flashes again at 0 or below, then restarts in 120..170.
                if(k==0){
                    particles[k][7]--;
                    if(particles[k][7]==2){ g.setColor(255,255,255); g.fillRect(0, baseY, width, height); GameUtil.playSound(8214,1);} 
                    else if(particles[k][7] <= 0){ g.setColor(255,255,255); g.fillRect(0, baseY, width, height); particles[k][7] = (GameUtil.random.nextInt()&0x7fffffff)%51+120;}
                }
            }
        }
    }

    /**
     * Particle i starts at y = baseY - i*20, so particle 99 begins 1980 pixels above baseY and the
     * particles enter one by one. Type 1 speeds are 20..29, types 0 and 2 are 3..7, and any other
     * type keeps speed 0.
     */
    private void initParticles(int effectType){
        if(particles!=null) particles=null;
        particles = new int[particleCount][9];
        for(int i=0;i<particleCount;i++){
            particles[i][1] = (GameUtil.random.nextInt()&0x7fffffff)%(width+1);
            particles[i][2] = baseY - i*20;
            particles[i][0] = effectType;
            switch(effectType){
                case 0: particles[i][3] = (GameUtil.random.nextInt()&0x7fffffff)%5+3; particles[i][1] = (GameUtil.random.nextInt()&0x7fffffff)%(width+1); break;
                case 1: particles[i][3] = (GameUtil.random.nextInt()&0x7fffffff)%10+20; particles[i][1] = (GameUtil.random.nextInt()&0x7fffffff)%(width+1); break;
                case 2: particles[i][3] = (GameUtil.random.nextInt()&0x7fffffff)%5+3; particles[i][1] = (GameUtil.random.nextInt()&0x7fffffff)%(width+1); break;
            }
            particles[i][5] = (GameUtil.random.nextInt()&0x7fffffff)%6+6;
            particles[i][4] = (GameUtil.random.nextInt()&0x7fffffff)%6+6;
            // Random initial sway direction, either -1 or 1.
            if((GameUtil.random.nextInt()&0x7fffffff)%2==0) particles[i][8] = -1; else particles[i][8] = 1;
            if(i==0){ particles[i][7] = (GameUtil.random.nextInt()&0x7fffffff)%121; }
        }
    }
}
