/*
 * Shows a list of player projections filtered by sport, position, time scope and scoring platform,
 * each picked with a spinner. On every resume it reads the cached active-sports JSON from shared
 * preferences. It then rebuilds the sport, position and scope spinners for the first active sport
 * and fetches projections through ApiClient. Each spinner listener turns the selected index or
 * label into an enum in the fragment's shared selection fields and refetches only when that value
 * changed, while a platform change re-sorts the grid already shown. A request counter keeps only
 * the newest reply, which is parsed into sport-specific Projection objects and shown in a
 * ProjectionGrid with a default sort picked per sport, scope and position.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.ActiveProjectionSport;
import com.zalrovik.zalrovik.model.Projection;
import com.zalrovik.zalrovik.model.ProjectionMLB;
import com.zalrovik.zalrovik.model.ProjectionNBA;
import com.zalrovik.zalrovik.model.ProjectionNFL;
import com.zalrovik.zalrovik.model.ProjectionNHL;
import com.zalrovik.zalrovik.zalroVikApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * Extends BaseFragment, which supplies progressBarHolder and the showLoadingIndicator and
 * hideLoadingIndictator calls used around each fetch.
 */
public class ProjectionsFragment extends BaseFragment {
    /**
     * Holds the fixed dfs_strings labels; the DFS listener reads the chosen index, so its cases
     * must follow the order of that array.
     */
    private ArrayAdapter<String> platformAdapter;

    /**
     * Replaced whenever the selected sport changes, because the position listener gives each index
     * a different meaning per sport.
     */
    private ArrayAdapter<String> positionAdapter;

    /**
     * The sport spinner's entries are built in the same order as activeSports and
     * activeProjections, so a spinner index is also an index into both lists.
     */
    private Spinner sportSpinner;
    private Spinner positionSpinner;
    private Spinner scopeSpinner;
    private Spinner dfsSpinner;

    /**
     * Gets a new ProjectionGrid after each accepted reply; the DFS listener reads that adapter
     * back to change its platform without refetching.
     */
    public ListView projectionGrid;

    /**
     * Shown when there are no active sports, no status data or no rows, and hidden again only
     * after a reply that holds rows.
     */
    private View emptyOverlayView;

    // MLB spinner by default
    private Projection.ProjectionSport projectionSport = Projection.ProjectionSport.MLB;
    /**
     * MLB_BATTERS is the value the position listener gives index 0 under MLB, so it matches the
     * default sport.
     */
    private Projection.ProjectionPosition projectionPosition = Projection.ProjectionPosition.MLB_BATTERS;
    /**
     * Changed to the active sport's shortestDuration() once the status data is read; DAY is used
     * only until then.
     */
    private Projection.ProjectionScope projectionScope = Projection.ProjectionScope.DAY;
    /**
     * Read by each new grid in handleProjectionData, so a platform chosen before any data loads
     * still applies to the first grid.
     */
    private Projection.ProjectionPlatform projectionDFS = Projection.ProjectionPlatform.FANDUEL;

    // keep track of person selected a sport to make sure that it was
    // the actual event logged from changing the spinner selection and not
    // just the default populating
    private ArrayList<Projection.ProjectionSport> activeSports = new ArrayList<Projection.ProjectionSport>();
    /**
     * Each flag is cleared by the first callback of its spinner and is never set back to true, so
     * only that first report is skipped.
     */
    private boolean initialSportLoad = true;
    private boolean initialPositionLoad = true;
    private boolean initialScopeLoad = true;
    private boolean initialDFSLoad = true;

    /**
     * Built from the labels of the active sports only, in the order they appear in the cached
     * status array.
     */
    private ArrayAdapter<String> sportAdapter;

    /**
     * Holds only the scope labels the selected sport supports, so its indexes shift from sport to
     * sport and the scope listener reads labels instead.
     */
    private ArrayAdapter<String> scopeAdapter;

    /**
     * Cleared and refilled in place for each accepted reply, and the same list instance is handed
     * to every new ProjectionGrid.
     */
    private ArrayList<Projection> projections = new ArrayList<Projection>();
    // Counts the projections requests; a reply is shown only if no later request was made.
    private int projectionRequests = 0;
    /**
     * Kept parallel to activeSports: the entry at index i carries the scope flags and labels of
     * the sport at index i.
     */
    private ArrayList<ActiveProjectionSport> activeProjections = new ArrayList<ActiveProjectionSport>();

    /**
     * Sets an empty argument bundle; the fragment reads no arguments and takes all its state from
     * shared preferences and the server.
     */
    public static ProjectionsFragment newInstance() {
        ProjectionsFragment fragment = new ProjectionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProjectionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment system adds the returned view to
        // the container itself.
        final View rootView = inflater.inflate(R.layout.fragment_projections, container, false);

        projectionGrid = (ListView)rootView.findViewById(R.id.list_projections);

        sportSpinner = (Spinner)rootView.findViewById(R.id.spinner_sport);
        positionSpinner = (Spinner)rootView.findViewById(R.id.spinner_position);
        scopeSpinner = (Spinner)rootView.findViewById(R.id.spinner_scope);
        dfsSpinner = (Spinner)rootView.findViewById(R.id.spinner_dfs);

        // Assigns the inherited field, so the base class's loading indicator calls can find the
        // holder in this layout.
        progressBarHolder = (FrameLayout)rootView.findViewById(R.id.progressBarHolder);

        emptyOverlayView = rootView.findViewById(R.id.blank_projections_layout);
        // The overlay starts hidden, so nothing shows as empty before the status data has been
        // read in onResume.
        emptyOverlayView.setVisibility(View.INVISIBLE);

        // The DFS adapter is set before any listener is installed, so its first selection report
        // meets the initialDFSLoad check.
        addSpinnerItems();
        // Installs the listeners for all four spinners; handleProjectionStatus installs them again
        // after it sets new adapters.
        updateSportListener();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application object must be a zalroVikApplication, or this cast throws.
        Tracker t = ((zalroVikApplication)getActivity().getApplication()).getTracker(
                zalroVikApplication.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory("Projections").setAction("Tab Select").setLabel("Selected Projections Tab").build());

        // Runs on every resume, so returning to the tab rebuilds the spinners from the cached
        // status and fetches fresh projections.
        getProjectionStatus();
    }

    /**
     * Only the DFS spinner gets fixed entries here; the sport, position and scope lists depend on
     * the status data and are built later.
     */
    public void addSpinnerItems() {
        //set up dfs dropdown
        platformAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, getResources().getStringArray(R.array.dfs_strings));
        platformAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
        dfsSpinner.setAdapter(platformAdapter);
    }

    /**
     * Sets the sport listener, then calls updatePositionListener and updateScopeSpinner, then sets
     * the DFS listener. Every call replaces the earlier listeners but leaves the initial-load
     * flags as they are. The sport listener resets the position and scope lists for the chosen
     * sport and fetches only when the sport really changed.
     */
    private void updateSportListener() {
        sportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first report after the listener is set only clears the flag, so the default
                // selection made when the spinner lays out does not count as a user choice.
                if(!initialSportLoad) {
                    // Saved so the code below can tell a real change of sport from a report that
                    // names the same sport again.
                    Projection.ProjectionSport priorSport = projectionSport;

                    // Both lists are read at the spinner index, so they must stay in step with
                    // sportAdapter; an index past their size throws IndexOutOfBoundsException.
                    projectionSport = activeSports.get(i);
                    ActiveProjectionSport activeProjectionSport = activeProjections.get(i);

                    // The position list is rebuilt only when the sport changes. Each case sets
                    // projectionPosition to the value its index 0 maps to in the position
                    // listener, so the index-0 report from the new adapter sees no change and
                    // starts no second fetch.
                    switch(projectionSport) {
                        case NBA: {
                            if(!priorSport.equals(Projection.ProjectionSport.NBA)) {
                                // set the position spinner to nba positions
                                positionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, getResources().getStringArray(R.array.nba_position_strings));
                                positionAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
                                positionSpinner.setAdapter(positionAdapter);
                                projectionPosition = Projection.ProjectionPosition.NBA_ALL;
                            }

                            break;
                        }
                        case NHL: {
                            if(!priorSport.equals(Projection.ProjectionSport.NHL)) {
                                // set the position spinner to nhl positions
                                positionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, getResources().getStringArray(R.array.nhl_position_strings));
                                positionAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
                                positionSpinner.setAdapter(positionAdapter);
                                projectionPosition = Projection.ProjectionPosition.NHL_SKATER;
                            }

                            break;
                        }
                        case MLB: {
                            // Example: moving from NBA to MLB loads mlb_position_strings and sets
                            // MLB_BATTERS, the MLB case 0 in the position listener.
                            if(!priorSport.equals(Projection.ProjectionSport.MLB)) {
                                positionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, getResources().getStringArray(R.array.mlb_position_strings));
                                positionAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
                                positionSpinner.setAdapter(positionAdapter);
                                projectionPosition = Projection.ProjectionPosition.MLB_BATTERS;
                            }


                            break;
                        }
                        case NFL: {
                            if(!priorSport.equals(Projection.ProjectionSport.NFL)) {
                                // set the position spinner to nfl positions
                                positionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, getResources().getStringArray(R.array.nfl_position_strings));
                                positionAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
                                positionSpinner.setAdapter(positionAdapter);
                                projectionPosition = Projection.ProjectionPosition.NFL_ALL;
                            }

                            break;
                        }
                    }

                    // The scope labels are added in a fixed order. updateScopeSpinner turns the
                    // chosen label back into a scope. For NFL the hasDay flag adds a "Week" entry,
                    // which maps to WEEK.
                    ArrayList<String> activeScopes = new ArrayList<String>();

                    // Example: NFL with hasDay and hasSeason true and hasRemaining false gives
                    // ["Week", "Season"], and hasWeek is not read for NFL.
                    if(projectionSport == Projection.ProjectionSport.NFL) {
                        if(activeProjectionSport.hasDay) {
                            activeScopes.add("Week");
                        }
                    } else {
                        // Example: MLB with hasDay and hasSeason true gives ["Day", "Season"];
                        // choosing index 1 then maps "Season" to SEASON.
                        if (activeProjectionSport.hasDay)
                            activeScopes.add("Day");

                        if (activeProjectionSport.hasWeek)
                            activeScopes.add("Week");
                    }

                    // The "Remaining" and "Season" labels are added for every sport and always
                    // follow the day and week labels.
                    if (activeProjectionSport.hasRemaining)
                        activeScopes.add("Remaining");

                    if (activeProjectionSport.hasSeason)
                        activeScopes.add("Season");

                    // The scope list is rebuilt even when the sport is the same, so it always
                    // follows the flags of the entry at this index.
                    scopeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, activeScopes);
                    scopeAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
                    scopeSpinner.setAdapter(scopeAdapter);

                    // Setting a new scope adapter makes the spinner report index 0 later. If the
                    // scope returned here differs from what the label at index 0 maps to in
                    // updateScopeSpinner, that report starts a second fetch.
                    projectionScope = activeProjectionSport.shortestDuration();

                    // A fetch is started only when the sport itself changed, and it uses the
                    // position and scope just set above.
                    if (!priorSport.equals(projectionSport))
                        getProjections();
                } else {
                    // Only clears the flag, because the first report repeats the default sport
                    // that handleProjectionStatus already fetched.
                    initialSportLoad = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // The position and scope listeners are installed with the sport listener, so one call
        // wires every spinner that depends on the sport.
        updatePositionListener();
        updateScopeSpinner();

        // Changing the platform needs no new data: the listener only updates the grid already
        // shown and re-sorts it.
        dfsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(!initialDFSLoad) {
                    Projection.ProjectionPlatform priorDFS = projectionDFS;

                    // set the selected DFS
                    switch (i) {
                        case 0: {
                            projectionDFS = Projection.ProjectionPlatform.FANDUEL;
                            break;
                        }
                        case 1:
                            projectionDFS = Projection.ProjectionPlatform.DRAFTKINGS;
                            break;
                        default:
                            projectionDFS = Projection.ProjectionPlatform.FANDUEL; // default to FanDuel by default
                    }

                    // When the platform is unchanged nothing is done, so reports that repeat the
                    // current selection cost no re-sort.
                    if (!priorDFS.equals(projectionDFS)) {
                        // Set the activeDFS in the data provider and resort the projection data
                        ProjectionGrid adapter = (ProjectionGrid) projectionGrid.getAdapter();

                        // Before any projections have loaded there is no grid to update; the
                        // first grid takes projectionDFS.
                        if(adapter != null) {
                            // The platform is set before initialSort so the new order uses it, and
                            // notifyDataSetChanged then redraws the rows.
                            adapter.activePlatform = projectionDFS;
                            adapter.initialSort();
                            adapter.notifyDataSetChanged();
                        }


                    }
                } else {
                    initialDFSLoad = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Installs a listener that turns the position index into a ProjectionPosition for the current
     * sport and fetches only when that position changed.
     */
    private void updatePositionListener() {
        positionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i,
                                       long l) {
                if (!initialPositionLoad) {
                    Projection.ProjectionPosition priorPosition = projectionPosition;
                    // The index has a different meaning in each sport, so projectionSport must
                    // already name the sport whose position list is on the spinner.
                    switch(projectionSport) {
                        case NBA: {
                            // NBA indexes 0 to 3 map in order; an index past 3 falls back to
                            // NBA_ALL, the same value as index 0.
                            switch (i) {
                                case 0: {
                                    projectionPosition = Projection.ProjectionPosition.NBA_ALL;
                                    break;
                                }
                                case 1: {
                                    projectionPosition = Projection.ProjectionPosition.NBA_GUARD;
                                    break;
                                }
                                case 2: {
                                    projectionPosition = Projection.ProjectionPosition.NBA_FORWARD;
                                    break;
                                }
                                case 3: {
                                    projectionPosition = Projection.ProjectionPosition.NBA_CENTER;
                                    break;
                                }
                                default: {
                                    projectionPosition = Projection.ProjectionPosition.NBA_ALL;
                                }
                            }
                            break;
                        }

                        case NHL: {
                            // Example: NHL index 3 gives NHL_C; an index past 6 falls back to
                            // NHL_SKATER.
                            switch (i) {
                                case 0: {
                                    projectionPosition = Projection.ProjectionPosition.NHL_SKATER;
                                    break;
                                }
                                case 1: {
                                    projectionPosition = Projection.ProjectionPosition.NHL_GOALIE;
                                    break;
                                }
                                case 2: {
                                    projectionPosition = Projection.ProjectionPosition.NHL_FORWARD;
                                    break;
                                }
                                case 3: {
                                    projectionPosition = Projection.ProjectionPosition.NHL_C;
                                    break;
                                }
                                case 4: {
                                    projectionPosition = Projection.ProjectionPosition.NHL_LW;
                                    break;
                                }
                                case 5: {
                                    projectionPosition = Projection.ProjectionPosition.NHL_RW;
                                    break;
                                }
                                case 6: {
                                    projectionPosition = Projection.ProjectionPosition.NHL_D;
                                    break;
                                }
                                default: {
                                    projectionPosition = Projection.ProjectionPosition.NHL_SKATER;
                                }
                            }
                            break;
                        }

                        case MLB: {
                            // Example: MLB index 4 gives MLB_1B, and getProjections then sends
                            // "1b"; an index past 9 falls back to MLB_BATTERS.
                            switch (i) {
                                case 0: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_BATTERS;
                                    break;
                                }
                                case 1: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_STARTERS;
                                    break;
                                }
                                case 2: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_RELIEVERS;
                                    break;
                                }
                                case 3: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_C;
                                    break;
                                }
                                case 4: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_1B;
                                    break;
                                }
                                case 5: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_2B;
                                    break;
                                }
                                case 6: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_SS;
                                    break;
                                }
                                case 7: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_3B;
                                    break;
                                }
                                case 8: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_OF;
                                    break;
                                }
                                case 9: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_DH;
                                    break;
                                }
                                default: {
                                    projectionPosition = Projection.ProjectionPosition.MLB_BATTERS;
                                }
                            }

                            break;
                        }

                        case NFL: {
                            // This switch has no default, so an index past 8 keeps the previous
                            // position and no fetch follows.
                            switch (i) {
                                case 0:
                                    projectionPosition = Projection.ProjectionPosition.NFL_ALL;
                                    break;
                                case 1:
                                    projectionPosition = Projection.ProjectionPosition.NFL_QB;
                                    break;
                                case 2:
                                    projectionPosition = Projection.ProjectionPosition.NFL_RB;
                                    break;
                                case 3:
                                    projectionPosition = Projection.ProjectionPosition.NFL_WR;
                                    break;
                                case 4:
                                    projectionPosition = Projection.ProjectionPosition.NFL_TE;
                                    break;
                                case 5:
                                    projectionPosition = Projection.ProjectionPosition.NFL_FLEX;
                                    break;
                                case 6:
                                    projectionPosition = Projection.ProjectionPosition.NFL_K;
                                    break;
                                case 7:
                                    projectionPosition = Projection.ProjectionPosition.NFL_DST;
                                    break;
                                case 8:
                                    projectionPosition = Projection.ProjectionPosition.NFL_IDP;
                                    break;
                            }

                            break;
                        }
                    }

                    // Both the index-0 report after a sport change and a repeated choice end here
                    // with equal values, so neither refetches.
                    if (!priorPosition.equals(projectionPosition))
                        getProjections();
                } else {
                    initialPositionLoad = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Installs a listener that turns the selected scope label into a ProjectionScope for the
     * current sport and refetches when the scope changed.
     */
    private void updateScopeSpinner() {
        scopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(!initialScopeLoad) {
                    Projection.ProjectionScope priorScope = projectionScope;
                    // The list holds only the sport's active scopes, so the label at i, not i
                    // itself, names the scope.
                    String scope = (String) adapterView.getItemAtPosition(i);

                    switch(projectionSport) {
                        // A label with no case here keeps the previous scope, because this switch
                        // has no default.
                        case NHL: {
                            switch (scope) {
                                case "Day":
                                    projectionScope = Projection.ProjectionScope.DAY;
                                    break;
                                case "Week":
                                    projectionScope = Projection.ProjectionScope.WEEK;
                                    break;
                                case "Remaining":
                                    projectionScope = Projection.ProjectionScope.REMAINING;
                                    break;
                                case "Season":
                                    projectionScope = Projection.ProjectionScope.SEASON;
                            }
                            break;
                        }

                        case NFL: {
                            // NFL's day flag shows as "Week".
                            switch (scope) {
                                case "Week":
                                    projectionScope = Projection.ProjectionScope.WEEK;
                                    break;
                                case "Remaining":
                                    projectionScope = Projection.ProjectionScope.REMAINING;
                                    break;
                                case "Season":
                                    projectionScope = Projection.ProjectionScope.SEASON;
                            }
                            break;
                        }

                        // Unlike the NHL and NFL switches, this one has a default, so any label it
                        // does not match sets SEASON.
                        case MLB:
                        case NBA: {
                            // For MLB and NBA, any label past "Remaining" is taken as SEASON.
                            switch (scope) {
                                case "Day":
                                    projectionScope = Projection.ProjectionScope.DAY;
                                    break;
                                case "Week":
                                    projectionScope = Projection.ProjectionScope.WEEK;
                                    break;
                                case "Remaining":
                                    projectionScope = Projection.ProjectionScope.REMAINING;
                                    break;
                                default:
                                    projectionScope = Projection.ProjectionScope.SEASON;
                            }
                            break;
                        }
                    }

                    // When the scope picked by the sport listener equals what the index-0 label
                    // maps to, the report after a new scope adapter makes no fetch.
                    if (!priorScope.equals(projectionScope))
                        getProjections();

                } else {
                    // Only clears the flag, because the first scope report repeats the default
                    // already fetched.
                    initialScopeLoad = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Reads the cached list of projection sports and passes it on only when it parsed to a JSON
     * element; otherwise the spinners and overlay keep their state.
     */
    private void getProjectionStatus() {
        // The status array is read from the "nf_projection_sports" entry of the "MyPreferences"
        // file, not from the server.
        String activeSportsJsonString = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("nf_projection_sports", "");

        Gson GSON = new Gson();

        // Gson throws JsonSyntaxException if the stored text is not valid JSON.
        JsonElement sportsJson = GSON.fromJson(activeSportsJsonString, JsonElement.class);
        if (activeSportsJsonString != "" && sportsJson != null) {
            handleProjectionStatus(sportsJson);
        }
    }

    /**
     * Turns the current position and scope into the server's filter strings, shows the loading
     * indicator and calls the endpoint for the current sport. The reply is handled by
     * handleProjectionData only if no later request has been made since.
     */
    private void getProjections() {
        String position = "";
        // Positions with no case, such as NBA_ALL, NHL_SKATER and NFL_ALL, send an empty position.
        // The same string can stand for different positions, like "c" for NHL_C and MLB_C, because
        // each sport has its own endpoint.
        switch(projectionPosition) {
            case NFL_QB:
                position = "qb";
                break;
            case NFL_RB:
                position = "rb";
                break;
            case NFL_WR:
                position = "wr";
                break;
            case NFL_TE:
                position = "te";
                break;
            case NFL_FLEX:
                position = "rbwr";
                break;
            case NFL_K:
                position = "k";
                break;
            case NFL_DST:
                position = "dst";
                break;
            case NFL_IDP:
                position = "idp";
                break;
            case NBA_GUARD:
                position = "guards";
                break;
            case NBA_FORWARD:
                position = "forwards";
                break;
            case NBA_CENTER:
                position = "centers";
                break;
            case NHL_GOALIE:
                position = "goalies";
                break;
            case NHL_FORWARD:
                position = "forwards";
                break;
            case NHL_C:
                position = "c";
                break;
            case NHL_LW:
                position = "lw";
                break;
            case NHL_RW:
                position = "rw";
                break;
            case NHL_D:
                position = "d";
                break;
            case MLB_BATTERS:
                position = "batters";
                break;
            case MLB_STARTERS:
                position = "sp";
                break;
            case MLB_RELIEVERS:
                position = "rp";
                break;
            case MLB_C:
                position = "c";
                break;
            case MLB_1B:
                position = "1b";
                break;
            case MLB_2B:
                position = "2b";
                break;
            case MLB_SS:
                position = "ss";
                break;
            case MLB_3B:
                position = "3b";
                break;
            case MLB_OF:
                position = "of";
                break;
            case MLB_DH:
                position = "dh";
                break;
        }

        String duration = "";
         // Example: NBA_GUARD with WEEK sends position "guards" and duration "week".
         switch(projectionScope) {
            case DAY:
                duration = "day";
                break;
            case WEEK:
                duration = "week";
                break;
            case REMAINING:
                duration = "remaining";
                break;
            case SEASON:
                duration = "season";
                break;
        }

        // show the loading alert
        showLoadingIndicator();
        // A new client is built for each request; it does not depend on the fragment's state.
        ApiClient apiClient = new ApiClient(true);
        // The counter is raised before the call, and the callback keeps this number to compare
        // later. Example: request 1 asks for NBA, then a switch to NHL makes request 2; when reply
        // 1 arrives, 1 != 2, so it is dropped.
        final int request = ++projectionRequests;

        // The map is used only for the Flurry event; the API call gets position and duration as
        // separate arguments.
        Map<String, String> projectionFilters = new HashMap<String, String>();
        projectionFilters.put("position", position);
        projectionFilters.put("duration", duration);

        // Each sport has its own service method, but all four callbacks follow the same pattern.
        switch(projectionSport) {
            case NFL: {
                projectionFilters.put("sport", "NFL");
                // The event is logged before the call, so it is counted even if the request fails.
                FlurryAgent.logEvent("Requested Projections", projectionFilters);

                apiClient.zalroVikService.getProjectionsForNfl(position, duration, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject projectionObject, retrofit.client.Response response) {
                        // A reply to an earlier request (another sport, position or scope) is
                        // dropped; the latest request's reply hides the indicator.
                        if (request != projectionRequests) return;
                        hideLoadingIndictator(); // hide the loading alert
                        handleProjectionData(projectionObject);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The callback can run after the fragment has left its activity, so the
                        // toast is shown only while an activity is attached.
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), "Error getting projections", Toast.LENGTH_LONG).show();
                        }
                        // The failure path hides the indicator without checking the request
                        // counter.
                        hideLoadingIndictator();
                    }
                });
                break;
            }

            // Same flow as the NFL case, only with the NBA endpoint and sport label.
            case NBA: {
                projectionFilters.put("sport", "NBA");
                FlurryAgent.logEvent("Requested Projections", projectionFilters);

                apiClient.zalroVikService.getProjectionsForNba(position, duration, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject projectionObject, retrofit.client.Response response) {
                        if (request != projectionRequests) return;
                        hideLoadingIndictator();
                        handleProjectionData(projectionObject);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), "Error getting projections", Toast.LENGTH_LONG).show();
                        }
                        hideLoadingIndictator();
                    }
                });
                break;
            }

            case NHL: {
                projectionFilters.put("sport", "NHL");
                FlurryAgent.logEvent("Requested Projections", projectionFilters);

                apiClient.zalroVikService.getProjectionsForNhl(position, duration, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject projectionObject, retrofit.client.Response response) {
                        if (request != projectionRequests) return;
                        hideLoadingIndictator();
                        handleProjectionData(projectionObject);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), "Error getting projections", Toast.LENGTH_LONG).show();
                        }
                        hideLoadingIndictator();
                    }
                });
                break;
            }

            case MLB: {
                projectionFilters.put("sport", "MLB");
                FlurryAgent.logEvent("Requested Projections", projectionFilters);

                apiClient.zalroVikService.getProjectionsForMlb(position, duration, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject projectionObject, retrofit.client.Response response) {
                        if (request != projectionRequests) return;
                        hideLoadingIndictator();
                        handleProjectionData(projectionObject);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), "Error getting projections", Toast.LENGTH_LONG).show();
                        }
                        hideLoadingIndictator();
                    }
                });
                break;
            }
        }
    }

    /**
     * Rebuilds the list of active sports from the cached status array and sets up every spinner
     * for the first of them. It resets the selection fields to that sport's defaults and fetches
     * its projections, or shows the empty overlay when nothing can be shown.
     */
    private void handleProjectionStatus(JsonElement activeElement) {
        // A missing or non-array status cannot list any sports, so only the empty overlay is shown
        // and the spinners are left as they are.
        if(activeElement == null || activeElement.isJsonArray() == false) {
            emptyOverlayView.setVisibility(View.VISIBLE);
            return;
        }

        JsonArray activesArray = activeElement.getAsJsonArray();

        ArrayList<String> sport_strings = new ArrayList<String>();
        // Each resume rebuilds the lists from the cached sports, which may have changed since.
        activeProjections.clear();
        activeSports.clear();

        // Only sports whose isActiveSport() is true are kept. Enum valueOf throws
        // IllegalArgumentException if an active entry's sportId is not a ProjectionSport constant
        // name.
        for(JsonElement active : activesArray){
            ActiveProjectionSport aps = new ActiveProjectionSport(active.getAsJsonObject());

            if(aps.isActiveSport()) {
                activeProjections.add(aps);
                activeSports.add(Projection.ProjectionSport.valueOf(aps.sportId));
                sport_strings.add(aps.sportLabel);
            }
        }

        // With no active sport the sport spinner is emptied, but the position and scope spinners
        // keep their last entries.
        if(activeProjections.size() <= 0) {
            sportSpinner.setAdapter(null);
            emptyOverlayView.setVisibility(View.VISIBLE);
            return;
        }

        // The first active sport is selected because the new sport adapter will report index 0.
        // Setting projectionSport first makes that report, when handled, see no change and start
        // no second fetch.
        ActiveProjectionSport firstSport = activeProjections.get(0);
        projectionSport = Projection.ProjectionSport.valueOf(firstSport.sportId);

        // The adapters need a Context, so without an attached activity only the empty overlay is
        // shown.
        if (getActivity() != null) {
            sportAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, sport_strings);
            sportAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
            sportSpinner.setAdapter(sportAdapter);

            // Re-installs all four listeners after the sport adapter is set; the initial-load
            // flags are not reset by this.
            updateSportListener();

            // load position spinner
            switch (projectionSport) {
                case NBA:
                    positionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, getResources().getStringArray(R.array.nba_position_strings));
                    positionAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
                    positionSpinner.setAdapter(positionAdapter);
                    projectionPosition = Projection.ProjectionPosition.NBA_ALL;
                    break;
                case NHL:
                    positionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, getResources().getStringArray(R.array.nhl_position_strings));
                    positionAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
                    positionSpinner.setAdapter(positionAdapter);
                    projectionPosition = Projection.ProjectionPosition.NHL_SKATER;
                    break;
                case MLB:
                    positionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, getResources().getStringArray(R.array.mlb_position_strings));
                    positionAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
                    positionSpinner.setAdapter(positionAdapter);
                    projectionPosition = Projection.ProjectionPosition.MLB_BATTERS;
                    break;
                case NFL:
                    positionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, getResources().getStringArray(R.array.nfl_position_strings));
                    positionAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
                    positionSpinner.setAdapter(positionAdapter);
                    projectionPosition = Projection.ProjectionPosition.NFL_ALL;
                    break;
            }

            // This is the same scope list rule as in the sport listener. updateScopeSpinner maps
            // the labels back to scopes, and NFL's hasDay shows as "Week".
            ArrayList<String> activeScopes = new ArrayList<String>();

            if(projectionSport == Projection.ProjectionSport.NFL) {
                if(firstSport.hasDay) {
                    activeScopes.add("Week");
                }
            } else {
                if (firstSport.hasDay)
                    activeScopes.add("Day");

                if (firstSport.hasWeek)
                    activeScopes.add("Week");
            }

            if (firstSport.hasRemaining)
                activeScopes.add("Remaining");

            if (firstSport.hasSeason)
                activeScopes.add("Season");

            scopeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ghost_text, activeScopes);
            scopeAdapter.setDropDownViewResource(R.layout.projection_dropdown_layout);
            scopeSpinner.setAdapter(scopeAdapter);

            // The scope list and projectionScope come from the same entry, firstSport, so both
            // describe the sport about to be fetched.
            projectionScope = firstSport.shortestDuration();

            // refresh the projections data
            getProjections();
        } else {
            // The active-sport lists are already filled at this point, but no adapter is set, so
            // the overlay is shown instead.
            emptyOverlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles an accepted reply: an "error" value of 1 logs the user out. Otherwise the
     * "projections" array is parsed into rows of the current sport and shown in a new grid with
     * the default sort, and the empty overlay follows the row count.
     */
    private void handleProjectionData(JsonObject projectionObject) {
        if(projectionObject != null) {

            JsonElement errorElement = projectionObject.get("error");

            // Only the value 1 is handled as an invalid session; a reply with any other "error"
            // value goes on to the row parsing.
            if(errorElement != null && errorElement.getAsInt() == 1) {
                // this is an invalid session
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Invalid Session", Toast.LENGTH_LONG).show();

                    // log the user out
                    TabBarActivity tabBarActivity = (TabBarActivity)getActivity();
                    tabBarActivity.logout();
                }
            } else {
                // If the reply has no "projections" array, the earlier rows and grid stay, and the
                // overlay check below uses their count.
                JsonArray projArrayJSON = projectionObject.getAsJsonArray("projections");

                if (projArrayJSON != null) {
                    // The list is cleared in place, so the new grid below gets the same instance
                    // as the one it replaces.
                    projections.clear();

                    // Rows are parsed by the selected sport; only the latest request's reply gets
                    // here, so that is the sport it asked for. Each array element must be a JSON
                    // object, or the cast throws ClassCastException.
                    switch(projectionSport) {
                        case NBA: {
                            for (JsonElement projectionJSON : projArrayJSON) {
                                JsonObject projObject = (JsonObject) projectionJSON;
                                projections.add(new ProjectionNBA(projObject));
                            }
                            break;
                        }

                        case NHL: {
                            for (JsonElement projectionJSON : projArrayJSON) {
                                JsonObject projObject = (JsonObject) projectionJSON;
                                projections.add(new ProjectionNHL(projObject));
                            }
                            break;
                        }

                        case MLB: {
                            for (JsonElement projectionJSON : projArrayJSON) {
                                JsonObject projObject = (JsonObject) projectionJSON;
                                projections.add(new ProjectionMLB(projObject));
                            }
                            break;
                        }

                        case NFL: {
                            for (JsonElement projectionJSON : projArrayJSON) {
                                JsonObject projObject = (JsonObject) projectionJSON;
                                projections.add(new ProjectionNFL(projObject));
                            }
                            break;
                        }
                    }

                    // A new grid is built for each reply, and its sport, position, scope, platform
                    // and sort are all set before initialSort, so the first order shown uses them.
                    ProjectionGrid adapter = new ProjectionGrid(getActivity(), projections);
                    adapter.activeSport = projectionSport;
                    adapter.activePosition = projectionPosition;
                    adapter.activeScope = projectionScope;
                    adapter.activePlatform = projectionDFS;
                    // Each new grid starts with screenIndex 0.
                    adapter.screenIndex = 0;
                    // The sort is taken from the current selection, so a grid for NHL goalies over
                    // a week gets a different sort from one for skaters on one day.
                    adapter.sortIdx = getDefaultSort();
                    adapter.initialSort();
                    projectionGrid.setAdapter(adapter);

                    adapter.notifyDataSetChanged();
                }

                // The overlay follows the row count after parsing: for example a reply with an
                // empty "projections" array shows it, and one with 12 rows hides it.
                if(projections.size() == 0) {
                    emptyOverlayView.setVisibility(View.VISIBLE);
                } else {
                    // hide the empty view
                    emptyOverlayView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns the grid's starting sort as a Point whose x is always 0 and whose y depends on the
     * sport, the scope and, for NHL and NFL, the position. Only the y value changes between cases.
     */
    private Point getDefaultSort() {
        switch(projectionSport) {
            case NBA: {
                // NBA always gets (0, 3), whatever the position or scope.
                return new Point(0, 3);
            }

            // Example: NHL with DAY gives (0, 4) for NHL_GOALIE and (0, 5) for any other position;
            // WEEK gives (0, 2) for goalies and (0, 3) for the others.
            case NHL: {
                if(projectionScope.equals(Projection.ProjectionScope.DAY)) {
                    if (projectionPosition.equals(Projection.ProjectionPosition.NHL_GOALIE)) {
                        return new Point(0, 4);
                    } else {
                        return new Point(0, 5);
                    }
                } else {
                    if (projectionPosition.equals(Projection.ProjectionPosition.NHL_GOALIE)) {
                        return new Point(0, 2);
                    } else {
                        return new Point(0, 3);
                    }
                }
            }

            // MLB looks only at the scope: DAY gives (0, 2), WEEK gives (0, 1), and REMAINING or
            // SEASON gives (0, 6).
            case MLB: {
                switch(projectionScope) {
                    case DAY:
                        return new Point(0, 2);
                    case WEEK:
                        return new Point(0, 1);
                    default:
                        return new Point(0, 6);
                }

            }

            // Any sport not matched above lands here, which among the sports used in this code is
            // only NFL, so the choice goes by NFL position and scope.
            default: {
                switch(projectionPosition) {
                    // These six positions share a rule: WEEK gives (0, 4) and any other scope
                    // gives (0, 5).
                    case NFL_QB:
                    case NFL_RB:
                    case NFL_WR:
                    case NFL_TE:
                    case NFL_FLEX:
                    case NFL_K: {
                        if(projectionScope.equals(Projection.ProjectionScope.WEEK))
                            return new Point(0, 4);
                        else
                            return new Point(0, 5);
                    }

                    // NFL_DST gives (0, 4) for WEEK and (0, 3) for any other scope.
                    case NFL_DST: {
                        if(projectionScope.equals(Projection.ProjectionScope.WEEK))
                            return new Point(0, 4);
                        else
                            return new Point(0, 3);
                    }

                    // Example: NFL_ALL with WEEK gives (0, 5), and with SEASON gives (0, 3).
                    case NFL_ALL: {
                        if(projectionScope.equals(Projection.ProjectionScope.WEEK))
                            return new Point(0, 5);
                        else
                            return new Point(0, 3);
                    }

                    // NFL_IDP, and any position not named above, always gets (0, 1).
                    default: {
                        return new Point(0, 1);
                    }
                }
            }
        }
    }
}
