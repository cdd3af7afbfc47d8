/*
 * Holds a shape as an array of fixed-point vectors, forming a closed polygon or an open polyline,
 * and draws it after a matrix transform and a translation. The constructor precomputes two sums
 * over the edges of closed shapes from their cross products, and computeBounds sets a box around
 * the points. drawParts draws the outline as a loop of lines, and drawTriangles draws a fan of
 * triangles from the first point. Both fall back to a 2 by 2 quad for a single point. getInstance
 * shares one lazily built empty model.
 */
package Norlania.FurryLegends;

import widget.Graphics;

public class ShapeModel {

    
    public FixedVector[] parts ;

	public int minX , minY , maxX , maxY ;
    
    public FixedVector tempA = new FixedVector() ;
    public FixedVector tempB = new FixedVector() ;
    public FixedVector tempC = new FixedVector() ;
    public FixedVector tempD = new FixedVector() ;

    final public SpriteMesh lineDrawer = new SpriteMesh(0, 2) ;
    public SpriteMesh quadDrawer = new SpriteMesh() ;
    public static ShapeModel instance = null ;
    
    public long lengthSum   = 0 ;
    public long weightSum   = 0 ;
    
    public ShapeModel( FixedVector[] polyline , boolean closed ) {
        parts = polyline ;
		if( closed && parts.length == 2 ) {
			// a closed two-point shape with opposite points gets its first point moved
			if( parts[0].x == -parts[1].x && parts[0].y == -parts[1].y ) {
				parts[0].set( 512 , 512 ) ;
			}
		}
        lengthSum = weightSum = 0 ;
        // Each edge pairs point c with the next point b, and c starts at the last point so the
        // edge from last to first is included. For example, three points give the pairs (2,0),
        // (0,1) and (1,2).
        if( closed && parts.length > 1 ) {
            long a ;
            int b , c = parts.length - 1 ;
            for( b = 0 ; b < parts.length ; c = b++ ) {
                // The absolute cross product weights both sums. weightSum also multiplies it by
                // c·c + c·b + b·b and shifts right by 10 for each edge, so truncation happens per
                // edge rather than on the total.
                a = parts[c].cross( parts[b] );
                if( a < 0 )
                    a = -a ;
                weightSum += ( parts[c].dot(parts[c] ) + parts[c].dot( parts[b] ) + parts[b].dot( parts[b] ) ) * a >> 10 ;
                lengthSum += a ;
            }
        }
        minX = 0 ;
        minY = 0 ;
        maxX = 0 ;
        maxY = 0 ;
        computeBounds( closed ) ;
    }
    
    public static void releaseInstance() {
        instance = null ;
    }
    
    /**
     * Built lazily with no points. releaseInstance clears it, so the next call builds a fresh one.
     */
    public static ShapeModel getInstance() {
        if( instance == null ) {
            instance = new ShapeModel() ;
        }
        return instance ;
    }
    
    public ShapeModel() {
        lengthSum = 0 ;
        weightSum = 0 ;
        parts  = new FixedVector[0] ;
        
        minX = 0 ;
        minY = 0 ;
        maxX = 0 ;
        maxY = 0 ;
    }
    
    public FixedVector getPart( int idx , FixedVector r_p , Matrix2D m ) {
        // Returns null when idx is past the end; a null r_p skips the translation.
        if( idx >= parts.length ) {
            return null ;
        }
        FixedVector p = parts[ idx ].times(m).scaleDownBy( 2 );
        if( r_p != null ) {
            p.add(r_p);
        }
        return p ;
    }
    
    public void drawQuad( Graphics g , int aX , int aY , int bX , int bY , int cX , int cY   ) {
        g.fillTriangle( aX , aY , bX , bY , cX , cY );
    }
    
    public void drawParts( Graphics g , FixedVector r_t , Matrix2D m ) {
        FixedVector[] s = new FixedVector[ parts.length ];
        for( int i = 0 ; i < parts.length ; i++ ) {
            // Matrix2D.IDENTITY is compared by reference, so only that instance takes the
            // copy-and-scaleDown path. Any other matrix, even an equal one, goes through times and
            // scaleDownBy(2).
            if( m == Matrix2D.IDENTITY ) 
                s[i] = new FixedVector( parts[i] ).scaleDown() ; 
            else 
                s[i] = parts[ i ].times( m ).scaleDownBy( 2 );
            s[i].add( r_t ) ;
        }
        if( s.length == 1 ) {
            quadDrawer.setBounds( s[0].x , s[0].y , 2 , 2 );
            quadDrawer.emit();            
        } else {
            // c trails i by one and starts at the last point, so the loop also draws the closing
            // line. Two points give the same line twice.
            for( int c = s.length - 1 , i = 0 ; i < s.length ; c = i++ ) {
                lineDrawer.setBounds( s[c].x , s[c].y , s[i].x , s[i].y );
                lineDrawer.emit();
            }
        }
    }
    
	public void computeBounds( boolean closed ) {
		if( closed ) {
			int maxRadius = 0 ;
			for( int i = 0 ;i < parts.length ; i++ ) {
				int r = parts[i].length() ;
				if( maxRadius < r ) 
					maxRadius = r ;
			}
			// Closed shapes get a square centred on the origin, with half-size equal to the
			// largest point length plus 2048.
			minX = minY = maxX = maxY = maxRadius + 2048 ;
			minX = -minX ;
			minY = -minY ;
			
		} else {
			// Open shapes start the box at 0, so it always contains the origin. For example,
			// points (3,-5) and (7,2) give x from 0 to 7 and y from -5 to 2.
			maxY = maxX = minY = minX = 0 ;
			for( int i = 0 ; i < parts.length ; i++ ) {		
				minX = ( minX < parts[i].x ? minX : parts[i].x );
				minY = ( minY < parts[i].y ? minY : parts[i].y );
				maxX = ( maxX > parts[i].x ? maxX : parts[i].x );
				maxY = ( maxY > parts[i].y ? maxY : parts[i].y );
			}
		}
	}
    
    public FixedVector[] getTransformedParts( Matrix2D m ) {
        FixedVector[] s = new FixedVector[ parts.length ];
        for( int i = 0 ; i < parts.length ; i++ ) {
            if( m == Matrix2D.IDENTITY ) 
                s[i] = new FixedVector( parts[i] ).scaleDown() ; 
            else 
                s[i] = parts[ i ].times( m ).scaleDownBy( 2 );
        }
        return s ;
    }

    public void drawTriangles( Graphics g , FixedVector r_t , Matrix2D m ) {
        FixedVector[] s = new FixedVector[ parts.length ];
        for( int i = 0 ; i < parts.length ; i++ ) {
            if( m == Matrix2D.IDENTITY ) 
                s[i] = new FixedVector( parts[i] ).scaleDown() ; 
            else 
                s[i] = parts[ i ].times( m ).scaleDownBy( 2 );
            s[i].add( r_t ) ;
        }
        
        if( s.length == 1 ) {
            quadDrawer.setBounds( s[0].x , s[0].y , 2 , 2 ); 
            quadDrawer.emit();         
        } else {
            // Draws a fan from point 0, where n points give n - 2 triangles. For example, four
            // points give (0,1,2) and (0,2,3), while two points draw nothing.
            for( int i = 0 ; i < s.length - 2 ; i++ ) {
                drawQuad( g , s[0].x , s[0].y , s[i + 1].x , s[i + 1].y , s[i + 2].x , s[i + 2].y );
            }
        }
    }
    
    public long getWeightedSum() {
        return weightSum ;
    }
    
    public long getLengthSum() {
        return lengthSum ;
    }
}
