package ca.norvatro.gsfmobile.skyView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ca.norvatro.gsfmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sky plot: five dashed rings, four dashed spokes and one marker per satellite, placed around the
 * view centre by azimuth and elevation. Touching a marker selects it, highlights it and opens an
 * info dialog.
 */
public class PolarView extends View {
    private final int nbSections = 4;  // Number of lines and angle from the center point
    private final int nbCircles = 5;  // Number of circles
    private int chartWidth; // Width of the view in pixels
    private int chartHeight; //	Height of the view in pixels
    private float radius;  // Half of the minimum among height and width of the viewing area.
    private float SAT_RADIUS ; // Represents the radius of a satellite
    private float currentAngle; // Angle to be used throughout
    private ArrayList<SatelliteInfo> satelliteInfo = new ArrayList<>();// List of the satellites to draw
    private float padding = 0; // Padding
    private final Path graph = new Path();
    private final ArrayList<Path> sectionsPath = new ArrayList<>(); // Lines drawn from one edge to the centre of the circle.
    /**
     * Hit areas for the markers, rebuilt on every draw. A touch can only find what the last onDraw
     * drew, and before the first draw it finds nothing. RectF compares by value, so two markers
     * with identical bounds share one key and the later one replaces the earlier.
     */
    private Map<RectF, SatelliteInfo> satelliteBoundsMap = new HashMap<>();
    private SatelliteInfo selectedSatellite;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Circle Paint
    private final Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Line Paint
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Shape Paint
    /**
     * This is in raw pixels and is not scaled by density, unlike SAT_RADIUS and padding.
     */
    private final static float BOUNDS_PADDING = 30;//pixel



    public PolarView(Context context) {
        super(context);
        init();
    }

    public PolarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.chartWidth = width;
        this.chartHeight = height;
        // Radius is half the smaller side minus padding. For example, 1080x1920 at density 2.75
        // gives padding 27.5 and radius 540 - 27.5 = 512.5.
        float minLenth = Math.min((this.chartWidth * 5 * 1.f / 10) - this.padding, (this.chartHeight * 5 * 1.f / 10) - this.padding);  // Calculate the border according to the width and height of the screen.
        this.radius = minLenth;
        createSectionsPath();
        createGraphPath();
        invalidate();
    }



    private void createSectionsPath() {
        sectionsPath.clear();
        // The itera below aim to create Paths for the n lines of the graph
        for (int i = 0; i < nbSections; i++) {
            // Screen y grows downward, so i=0 gives -90° (up), then 0° (right), 90° (down) and
            // 180° (left).
            this.currentAngle = (i * 1.f / nbSections) * 360 + (-90); // The -90 translates the start of the graph to the top.
            // The spoke starts one pixel from the centre along its direction, not at the centre
            // itself.
            float x = (float) (chartWidth / 2 + Math.cos(this.currentAngle * Math.PI / 180F));
            float y = (float) (chartHeight / 2 + Math.sin(this.currentAngle * Math.PI / 180F));
            float stopX = (float) (chartWidth / 2 + radius * Math.cos(this.currentAngle * Math.PI / 180F));
            float stopY = (float) (chartHeight / 2 + radius * Math.sin(this.currentAngle * Math.PI / 180F));
            Path tempPath = new Path();
            tempPath.moveTo(x, y);
            tempPath.lineTo(stopX, stopY);
            sectionsPath.add(tempPath);// Save these liness
        }
    }

    private void createGraphPath() {
        ArrayList<Float> pointsToPlot = new ArrayList<>();
        if (pointsToPlot.size() == 0)// Keeps the program from crashing. It ask that the list given contain a minimum of one point
            return;
        graph.reset();
        /*
        Build the graph  with the following formula:
        x position : centerX + rayon * Math.cos(currenAngle * Math.PI / 180f)
        y position: centerY + rayon * Math.sin(currenAngle * Math.PI / 180f)
         */
        for (int i = 0; i < pointsToPlot.size(); i++) {
            currentAngle = ((i * 1f / nbSections * 360)) + (-90);
            int x = (int) (this.chartWidth / 2 + radius * pointsToPlot.get(i) * 1f / nbCircles * Math.cos(currentAngle * Math.PI / 180f));
            int y = (int) (this.chartHeight / 2 + radius * pointsToPlot.get(i) * 1f / nbCircles * Math.sin(currentAngle * Math.PI / 180f));
            if (i == 0)
                graph.moveTo(x, y);
            else
                graph.lineTo(x, y);

        }
        // Closes the shape back at the first point of the ArrayList.
        currentAngle = -90;
        int x = (int) (this.chartWidth / 2 + radius * pointsToPlot.get(0) * 1f / nbCircles * Math.cos(currentAngle * Math.PI / 180f));
        int y = (int) (this.chartHeight / 2 + radius * pointsToPlot.get(0) * 1f / nbCircles * Math.sin(currentAngle * Math.PI / 180f));
        graph.lineTo(x, y);
        graph.close();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws the circles
        for (int i = 1; i <= nbCircles; i++) {
            // Rings sit at radius*i/5. With the elevation scale in drawSatellite, this puts them
            // at elevations 75, 60, 45, 30 and 15 degrees from the inside out.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, this.radius * i * 1.f / nbCircles, this.circlePaint); // Draw the internal circles.
        }
        // Draws the sections
        for (Path line : this.sectionsPath) {
            canvas.drawPath(line, this.sectionPaint);
        }
        canvas.save();
        canvas.restore();

        // Draw the Satellites
        drawSatellite(canvas);

    }

    // Handle the Touch event
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates minus the view's on-screen origin give view-local
            // coordinates, the same space as satelliteBoundsMap.
            float[] localCoords = convertToLocalCoordinates(event.getRawX(), event.getRawY());
            float localX = localCoords[0];
            float localY = localCoords[1];
            handleTouch(localX, localY);
            // Consuming ACTION_DOWN makes the view receive the rest of the gesture. Those later
            // events go to super.
            return true;
        }
        return super.onTouchEvent(event);
    }

    // Convert global coordinates to local coordinates
    public float[] convertToLocalCoordinates(float globalX, float globalY) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        float localX = globalX - location[0];
        float localY = globalY - location[1];
        return new float[]{localX, localY};
    }

    //
    // External Methods
    //
    /**
     * Sets the satellites to draw. Does not make a copy of the data.
     *
     * @param satelliteInfo Values of the satellite
     */
    public void setData(ArrayList<SatelliteInfo> satelliteInfo) {
        // This keeps the caller's list, so later changes to it show up on the next draw. The list
        // must not be null, because drawSatellite iterates it directly. It does not call
        // invalidate, so the caller must trigger a redraw.
        this.satelliteInfo = satelliteInfo;
    }

    //
    // Internal Methods
    //
    /**
     *Handle user clicks on sattelites on the graph
     **/

    private void handleTouch(float localX, float localY) {
        // The first containing rectangle wins, in HashMap iteration order, which is not defined
        // when hit areas overlap.
        for (Map.Entry<RectF, SatelliteInfo> entry : satelliteBoundsMap.entrySet()) {
            RectF bounds = entry.getKey();
            SatelliteInfo satelliteInfo = entry.getValue();
            if (bounds.contains(localX, localY)) {
                onSatelliteSelected(satelliteInfo);
                break;
            }
        }
    }
    /**
     * Handles the satellite selection event
     * */
    private void onSatelliteSelected(SatelliteInfo info) {
        selectedSatellite = info;
        // The selection is stored and a redraw requested before the dialog opens, so the highlight
        // appears behind it.
        invalidate(); // This will cause the view to refresh and draw the highlighting around the selected satellite.

        String message = String.format("%s: %s\n%s: %s\n%s: %s",
                getContext().getString(R.string.clicked_on_satelite),
                info.getId(),
                getContext().getString(R.string.elevation),
                info.getElevation(),
                getContext().getString(R.string.azimuth),
                info.getAzimuth());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.title_satellite_info));
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }
    /**
     * Draws a satellite on the canvas
     * */
    private void drawSatellite(Canvas canvas) {
        // Clearing here keeps stale hit areas from satellites no longer in the list out of touch
        // handling.
        satelliteBoundsMap.clear(); // Clear existing bounds
        for (SatelliteInfo satellite : satelliteInfo) {
            String id = satellite.getId();
            float elevation = satellite.getElevation();
            float azimuth = satellite.getAzimuth();

            float azimuthRadians = (float) Math.toRadians(azimuth); // deg to rad

            // 90° elevation maps to the centre and 15° to the outer ring, at distance radius. Each
            // 15° step is one ring. 0° lands at 1.2 * radius, outside the outer ring.
            float distance = (90 - elevation) / 75 * radius; // Remember that elevation go from 0 to 90

            // Magnitudes come from abs(), and the signs are then set by quadrant. Azimuth 0 points
            // up, 90 right, 180 down and 270 left. The sign rules assume azimuth in 0..359.
            float offsetX = distance * (float) Math.abs(Math.sin(azimuthRadians));
            float offsetY = distance * (float) Math.abs(Math.cos(azimuthRadians));

            if (azimuth > 90 && azimuth < 270) {// Southern half of the sky
                offsetX = (azimuth >= 0 && azimuth < 180) ? offsetX : -offsetX;
                // Positive offsetY means up, because the draw calls use centerY - offsetY.
                offsetY = -offsetY;


            } else { // Northern half of the sky
                offsetX = (azimuth >= 0 && azimuth < 180) ? offsetX : -offsetX;

            }
            // Uses the same centre as the rings in onDraw.
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;

            // The prefix picks the icon, and isUsed picks the normal or the _shadow variant. Icons
            // are 3*SAT_RADIUS square and drawn with their top-left corner at the satellite point,
            // so they extend right and down from it.
            if (id.startsWith("GP")) { // Check if there is an image that can be placed to represent this
                if (satellite.isUsed()) {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.united_states);
                    image = Bitmap.createScaledBitmap(image, ((int) SAT_RADIUS * 3), ((int) SAT_RADIUS * 3), false);
                    canvas.drawBitmap(image, centerX + offsetX, centerY - offsetY, null);
                } else {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.united_states_shadow);
                    image = Bitmap.createScaledBitmap(image, ((int) SAT_RADIUS * 3), ((int) SAT_RADIUS * 3), false);
                    canvas.drawBitmap(image, centerX + offsetX, centerY - offsetY, null);
                }
            }  else if (id.startsWith("GL")) {
                if (satellite.isUsed()) {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.russia);
                    image = Bitmap.createScaledBitmap(image, ((int) SAT_RADIUS * 3), ((int) SAT_RADIUS * 3), false);
                    canvas.drawBitmap(image, centerX + offsetX, centerY - offsetY, null);
                } else {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.russia_shadow);
                    image = Bitmap.createScaledBitmap(image, ((int) SAT_RADIUS * 3), ((int) SAT_RADIUS * 3), false);
                    canvas.drawBitmap(image, centerX + offsetX, centerY - offsetY, null);
                }
            } else if (id.startsWith("BE")) {
                if (satellite.isUsed()) {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.china);
                    image = Bitmap.createScaledBitmap(image, ((int) SAT_RADIUS * 3), ((int) SAT_RADIUS * 3), false);
                    canvas.drawBitmap(image, centerX + offsetX, centerY - offsetY, null);
                } else {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.china_shadow);
                    image = Bitmap.createScaledBitmap(image, ((int) SAT_RADIUS * 3), ((int) SAT_RADIUS * 3), false);
                    canvas.drawBitmap(image, centerX + offsetX, centerY - offsetY, null);
                }
            } else if (id.startsWith("GA")) {
                if (satellite.isUsed()) {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.european);
                    image = Bitmap.createScaledBitmap(image, ((int) SAT_RADIUS * 3), ((int) SAT_RADIUS * 3), false);
                    canvas.drawBitmap(image, centerX + offsetX, centerY - offsetY, null);
                } else {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.european_union_shadow);
                    image = Bitmap.createScaledBitmap(image, ((int) SAT_RADIUS * 3), ((int) SAT_RADIUS * 3), false);
                    canvas.drawBitmap(image, centerX + offsetX, centerY - offsetY, null);
                }
            } else if (id.startsWith("SBAS")) {
                // This changes shapePaint's colour for later draws as well.
                shapePaint.setColor(this.sbas);
                // The diamond is centred on the satellite point, unlike the bitmaps.
                drawDiamond(canvas, centerX + offsetX, centerY - offsetY, shapePaint, shapePaint);
            } else {
                Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.question_mark);
                image = Bitmap.createScaledBitmap(image, ((int) SAT_RADIUS * 3), ((int) SAT_RADIUS * 3), false);
                canvas.drawBitmap(image, centerX + offsetX, centerY - offsetY, null);
            }

            // SatelliteInfo does not override equals, so this matches only the same object. The
            // highlight survives setData only if the same instances are passed again.
            if (satellite.equals(selectedSatellite)) {
                Paint highlightPaint = new Paint();
                highlightPaint.setStyle(Paint.Style.STROKE);
                highlightPaint.setColor(Color.YELLOW);
                highlightPaint.setStrokeWidth(5);
                // Shifting by 1.5*SAT_RADIUS centres the ring on a 3*SAT_RADIUS icon drawn from
                // its top-left corner.
                canvas.drawCircle(centerX + offsetX + SAT_RADIUS * 1.5f, centerY - offsetY + SAT_RADIUS * 1.5f, SAT_RADIUS * 3, highlightPaint);
            }

            //Cladding to make selection easier
            RectF bounds = new RectF(
                    centerX + offsetX - SAT_RADIUS - BOUNDS_PADDING,
                    centerY - offsetY - SAT_RADIUS - BOUNDS_PADDING,
                    centerX + offsetX + SAT_RADIUS + BOUNDS_PADDING,
                    centerY - offsetY + SAT_RADIUS + BOUNDS_PADDING
            );

            // SBAS markers get no hit area, so they can never be selected.
            if(!satellite.getId().contains("SBAS")) {
                satelliteBoundsMap.put(bounds, satellite);  // Save Bounds and Object in Map
            }
        }
    }
    /**
     * Draw several shapes
     * */
    private void drawTriangle(Canvas canvas, float x, float y, Paint textPaint, Paint shapePaint) {

        // The apex sits r above y and the base r below it, so the triangle is 2r wide and 2r tall.
        final float r = SAT_RADIUS;
        float y1 = y - r;

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        path.moveTo(x, y1);
        path.lineTo(x - r, y + r);
        path.lineTo(x + r, y + r);
        path.lineTo(x, y1);

        path.close();

        // The path is drawn with both paints, and the second draws on top.
        canvas.drawPath(path, textPaint);
        canvas.drawPath(path, shapePaint);
    }
    /**
     * The diamond spans 3r wide by 2r tall around (pX, pY).
     */
    private void drawDiamond(Canvas canvas, float pX, float pY, Paint pTextPaint, Paint pShapePaint) {
        final float r = SAT_RADIUS;
        Path path = new Path();
        path.moveTo(pX, pY - r);  // Top
        path.lineTo(pX - r * 1.5f, pY);  // Left
        path.lineTo(pX, pY + r);  // Bottom
        path.lineTo(pX + r * 1.5f, pY);  // Right
        path.close();  // Back to start point

        canvas.drawPath(path, pTextPaint);
        canvas.drawPath(path, pShapePaint);
    }
    private void drawPentagon(Canvas canvas, float pX, float pY, Paint pTextPaint, Paint pShapePaint) {
        Path path = new Path();
        path.moveTo(pX, pY - SAT_RADIUS);  // Top
        path.lineTo(pX - SAT_RADIUS, pY - SAT_RADIUS / 3);
        path.lineTo(pX - SAT_RADIUS / 3 * 2, pY + SAT_RADIUS);
        path.lineTo(pX + SAT_RADIUS / 3 * 2, pY + SAT_RADIUS);
        path.lineTo(pX + SAT_RADIUS, pY - SAT_RADIUS / 3);
        path.close();

        canvas.drawPath(path, pTextPaint);
        canvas.drawPath(path, pShapePaint);
    }
    private void drawHexagon(Canvas canvas, float pX, float pY, Paint pTextPaint, Paint pShapePaint) {
        Path path = new Path();
        path.moveTo(pX - SAT_RADIUS * 0.7f, pY - SAT_RADIUS);  // Haut-gauche
        path.lineTo(pX - SAT_RADIUS * 1.4f, pY);  // Gauche
        path.lineTo(pX - SAT_RADIUS * 0.7f, pY + SAT_RADIUS);  // Bas-gauche
        path.lineTo(pX + SAT_RADIUS * 0.7f, pY + SAT_RADIUS);  // Bas-droite
        path.lineTo(pX + SAT_RADIUS * 1.4f, pY);  // Droite
        path.lineTo(pX + SAT_RADIUS * 0.7f, pY - SAT_RADIUS);  // Haut-droite
        path.close();  // Retour au point de départ

        canvas.drawPath(path, pTextPaint);
        canvas.drawPath(path, pShapePaint);
    }

    //Default colors
    private final int disableSat = Color.parseColor("#06224A");
    private final int gps = Color.parseColor("#7971EA");
    private final int glonass = Color.parseColor("#32aeb3");
    private final int galileo = Color.parseColor("#FECD1A");
    private final int beidou = Color.parseColor("#FF4773");
    private final int sbas = Color.parseColor("#C1E6FF");
    private void init() {

        // 6.35dp rounded to whole pixels. At density 2.75 this is 17, giving 51 px icons and 94 px
        // square hit areas.
        this.SAT_RADIUS = (int)(6.35 * this.getContext().getResources().getDisplayMetrics().density + 0.5f);

        this.padding = 10 * getResources().getDisplayMetrics().density;

        //
        // Init Paints
        //

        // Set the background color to transparent
        setBackgroundColor(Color.TRANSPARENT);
        // Circle Paint
        this.circlePaint.setStyle(Paint.Style.STROKE);
        this.circlePaint.setColor(Color.parseColor("#ababab"));
        this.circlePaint.setStrokeWidth(1f);
        // Dashes are 3 px on and 2 px off, starting 2 px into the pattern.
        this.circlePaint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 2));

        // Line Paint
        this.sectionPaint.setStyle(Paint.Style.STROKE);
        this.sectionPaint.setColor(Color.parseColor("#ababab"));
        this.sectionPaint.setStrokeWidth(1f);
        this.sectionPaint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 2));

        // Shape Paint
        this.shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.shapePaint.setColor(Color.parseColor("#224894"));
    }
}
