/*
 * Fixed pool of 500 square particles kept in parallel static arrays indexed by slot. spawn fills
 * the slot under a ring cursor, update moves live particles each tick and retires them, and render
 * draws them as filled squares. While effects are disabled, update and render do nothing, so
 * particles stay frozen but alive.
 */
import javax.microedition.lcdui.Graphics;

public final class Particles
{
   private final static int PARTICLE_NUM = 500;    

   private static boolean[] active    =     new boolean[PARTICLE_NUM]; 
   private static int[] posX    =     new int[PARTICLE_NUM]; 
   private static int[] posY    =     new int[PARTICLE_NUM]; 
   private static int[] targetY	=    new int[PARTICLE_NUM];
   private static int[] velX    =     new int[PARTICLE_NUM];        
   private static int[] velY    =     new int[PARTICLE_NUM];        
   private static int[] accX	=	 new int[PARTICLE_NUM];
   private static int[] accY	=	 new int[PARTICLE_NUM];
   private static int[] colors	=	 new int[PARTICLE_NUM];      
   private static int[] sizes  =     new int[PARTICLE_NUM];        
   private static int[] lifetimes      =     new int[PARTICLE_NUM];        
   private static int[] ages      =     new int[PARTICLE_NUM];        
   private static int[] scrollMode      =     new int[PARTICLE_NUM];        
   /**
    * Ring cursor for spawn. It advances on every call even when the slot is busy, so a spawn that
    * lands on a live particle is dropped instead of searching for a free slot.
    */
   private static int nextSlot    =         0;            
   private static int halfSize = 0;
   
   final static void spawn(int x, int y, int ty, int vx, int vy, int ax, int ay, int size, int col, int lifetime, int mode)
   {
      if (!active[nextSlot])
      {
         active[nextSlot] = true;
         posX[nextSlot] = x;
         posY[nextSlot] = y;
         targetY[nextSlot] = ty;
         velX[nextSlot] = vx;
         velY[nextSlot] = vy;
         accX[nextSlot] = ax;
         accY[nextSlot] = ay;
         sizes[nextSlot] = size;
         colors[nextSlot] = col;
         ages[nextSlot] = 0;
         lifetimes[nextSlot] = lifetime;
         scrollMode[nextSlot] = mode;
      }

      nextSlot++;
      if (nextSlot >= PARTICLE_NUM) nextSlot = 0;  
   }

   final static void update()
   {
      if (GameMidlet.gameCanvas.effectsEnabled)
      {
         for (int i = 0; i < PARTICLE_NUM; i++)
         {
            if (active[i])
            {
               if (lifetimes[i] <= 0)   active[i] = false;  
               else
               {
                  lifetimes[i]--;
                  // A particle moves only while above targetY, then stays there until its lifetime
                  // runs out.
                  if (posY[i] < targetY[i])
                  {
                     // Velocities are in tenths of a pixel and the division truncates: velY 25
                     // moves 2 pixels, velY 5 moves nothing.
                     posX[i] += velX[i] / 10;
                     // mode 0 particles also move with the scrolling
                     if (scrollMode[i] == 0)
                  	  posY[i] += (velY[i] / 10) + GameCanvas.scrollSpeed;
                     else
               	      posY[i] += (velY[i] / 10);
                     
                     velX[i] += accX[i];
                     velY[i] += accY[i];
                  }
                  else posY[i] = targetY[i];
                  // Particles more than 10 pixels below the screen are retired early.
                  if (posY[i] > ScreenSize.height + 10)
                  	active[i] = false;
               }
            }
         }
      }
   }

   final static void clear()
   {
      for (int i = 0; i < PARTICLE_NUM; i++)  active[i] = false;
   }

   final static void render(Graphics g)
   {
      if (GameMidlet.gameCanvas.effectsEnabled)
      {
         for (int i = 0; i < PARTICLE_NUM; i++)
         {
            if (active[i])
            {
               // The square is centred on the position: size 5 gives halfSize 2 and covers x - 2
               // to x + 2.
               halfSize = sizes[i] >> 1;

               g.setColor(colors[i]);
               g.fillRect(posX[i] - halfSize, posY[i] - halfSize, sizes[i], sizes[i]);
            }
         }
      }
   }
}
