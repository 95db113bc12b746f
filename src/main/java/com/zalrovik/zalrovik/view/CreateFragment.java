/*
 * Builds and submits a new question from a chosen sport, a question template, a required-answer
 * count of one to three, and answer options picked through a server-side search. Active sports
 * come from a JSON string in shared preferences, and choosing a sport fetches that sport's
 * templates into the spinner. Typing at least three characters in the search field posts a search,
 * and the results fill OptionSelectorAdapter; tapping a result appends it to selectedResults and
 * rebuilds the option rows. Changing the sport or the template clears the chosen options. The
 * create button requires at least one more option than the required count, logs analytics, posts
 * the question, and on success pushes a SingleQuestionFragment through the listener installed in
 * newInstance.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.AutocompleteResult;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.model.UserSelection;
import com.zalrovik.zalrovik.zalroVikApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateFragment extends BaseFragment {

  private View rootView;
  private TabBarActivity mActivity;
  private ScrollView createScrollView;
  private Spinner templateSpinner;
  /**
   * Sport label and id pairs parsed from preferences, sorted by id in descending order; index i
   * here matches sportButtons[i] and the index passed to selectedSportButton.
   */
  private ArrayList<  CreatePair> activeSports = new ArrayList<>();
  /**
   * Templates for the current sport, sorted by id in ascending order, so spinner position i maps
   * to index i; the "No Templates Available" placeholder is never added here.
   */
  private ArrayList<CreatePair> questionTemplates = new ArrayList<>();
  /**
   * Null until the first template response arrives, and both the search and the "Add New Option"
   * tap check for that; when a sport has no templates it holds a placeholder with id -1.
   */
  private CreatePair selectedQuestionTemplate;
  private CreatePair selectedSport;
  private View[] sportButtons;
  /**
   * Ranges from 1 to 3 (button index + 1); the default of 1 matches the "One" segment, which
   * onCreateView highlights first.
   */
  private int requiredSelections = 1;
  private View[] requiredButtons = new View[3];
  /**
   * Every row currently in the answer container, including the trailing add row; its size decides
   * which rows get a top margin and whether the add row is shown.
   */
  private ArrayList<View> autocompleteResultViewArray = new ArrayList<>();
  /**
   * This same list instance is given to the adapter, so it is cleared and refilled in place and
   * the adapter's reference is reassigned to it after each change.
   */
  private ArrayList<AutocompleteResult> autocompleteResults = new ArrayList<>();
  /**
   * Chosen options in the order they were picked; the remove buttons capture positions in this
   * list, so it must be redrawn after every change.
   */
  private ArrayList<AutocompleteResult> selectedResults = new ArrayList<>();
  private EditText optionSearchView;
  private View answerOptionSearchView;
  private ListView autocompleteListView;
  /**
   * Read by the adapter to choose between the "No results" and "Type three characters to start"
   * messages when there are no results.
   */
  public boolean validSearchTerm = false;

  /**
   * The listener reads containerChildManager only when onSwitchFragment runs, so that field must
   * be set before a fragment is switched in.
   */
  public static CreateFragment newInstance() {
    final CreateFragment createFragment = new CreateFragment();

    createFragment.fragmentListener = new BaseFragmentListener() {
      @Override
      public void onSwitchFragment(BaseFragment frag) {
        // Gives the new fragment the same child manager this fragment uses.
        frag.containerChildManager = createFragment.containerChildManager;
        FragmentTransaction transaction = createFragment.containerChildManager.beginTransaction();
        transaction.add(R.id.create_frame, frag, frag.toString());
        // Using the fragment's toString as both the tag and the back stack name lets the back
        // action pop the child and return to this create screen.
        transaction.addToBackStack(frag.toString());
        transaction.commit();
      }
    };

    return createFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment

    rootView = inflater.inflate(R.layout.fragment_create, container, false);
    answerOptionSearchView = rootView.findViewById(R.id.answer_option_search_view);
    // The search overlay and createScrollView are shown alternately; the cancel button, a result
    // tap and the add row each swap their visibility.
    answerOptionSearchView.setVisibility(View.INVISIBLE);
    createScrollView = (ScrollView) rootView.findViewById(R.id.create_scroll_view);
    progressBarHolder = (FrameLayout) rootView.findViewById(R.id.progressBarHolder);
    templateSpinner = (Spinner) rootView.findViewById(R.id.question_template_spinner);

    // Required selection buttoms
    LinearLayout requiredSelectionLayout = (LinearLayout) rootView.findViewById(R.id.layout_RequiredSelectionsButtonContainer);
    // Segments are inflated with a null parent, so their layout params are set explicitly further
    // down.
    LinearLayout oneButton = (LinearLayout) inflater.inflate(R.layout.zalrovik_segment, null);
    // "One" starts in the selected style to match the default requiredSelections of 1.
    oneButton.setBackgroundColor(getResources().getColor(R.color.light_blue));
    GothamTextView oneTextView = (GothamTextView) oneButton.findViewById(R.id.segment_text);
    oneTextView.setText("One");
    oneTextView.setTextSize(13);
    oneTextView.setTextColor(getResources().getColor(R.color.white));
    oneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectedRequiredButton(0);
      }
    });

    LinearLayout twoButton = (LinearLayout) inflater.inflate(R.layout.zalrovik_segment, null);
    twoButton.setBackgroundResource(R.drawable.lightblueborder);
    GothamTextView twoTextView = (GothamTextView) twoButton.findViewById(R.id.segment_text);
    twoTextView.setText("Two");
    twoTextView.setTextSize(13);
    twoTextView.setTextColor(getResources().getColor(R.color.light_blue));
    twoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectedRequiredButton(1);
      }
    });

    LinearLayout threeButton = (LinearLayout) inflater.inflate(R.layout.zalrovik_segment, null);
    threeButton.setBackgroundResource(R.drawable.lightblueborder);
    GothamTextView threeTextView = (GothamTextView) threeButton.findViewById(R.id.segment_text);
    threeTextView.setText("Three");
    threeTextView.setTextSize(13);
    threeTextView.setTextColor(getResources().getColor(R.color.light_blue));
    threeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectedRequiredButton(2);
      }
    });
    // A weight of about one third gives the three segments equal widths; all three share this
    // single params object.
    LinearLayout.LayoutParams required_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.33333334f);
    oneButton.setLayoutParams(required_param);
    twoButton.setLayoutParams(required_param);
    threeButton.setLayoutParams(required_param);

    requiredSelectionLayout.addView(oneButton);
    requiredSelectionLayout.addView(twoButton);
    requiredSelectionLayout.addView(threeButton);

    // The array order must match the indices 0, 1 and 2 passed to selectedRequiredButton, which
    // restyles by position.
    requiredButtons[0] = oneButton;
    requiredButtons[1] = twoButton;
    requiredButtons[2] = threeButton;

    // Create button
    Button createButton = (Button) rootView.findViewById(R.id.create_button);
    createButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        postCreateQuestion();
      }
    });

    // search view
    optionSearchView = (EditText) rootView.findViewById(R.id.answer_search_view);
    optionSearchView.setTypeface(Gotham.getInstance(getActivity()).getBookTypeFace());
    optionSearchView.setTextSize(14);
    autocompleteListView = (ListView) rootView.findViewById(R.id.answer_search_list_view);
    // Each edit passes the full current text to getAnswerOptionsForString, so every change at
    // three or more characters sends its own search request.
    optionSearchView.addTextChangedListener(new android.text.TextWatcher() {
      public void afterTextChanged(android.text.Editable s) {
        String data = s.toString();
        getAnswerOptionsForString(data);
      }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      };
    });

    Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing focus triggers the focus listener below, which hides the keyboard.
        optionSearchView.clearFocus();
        answerOptionSearchView.setVisibility(View.INVISIBLE);
        createScrollView.setVisibility(View.VISIBLE);
      }
    });

    // Tapping the overlay background clears focus only if the field has it, which in turn hides
    // the keyboard.
    answerOptionSearchView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (optionSearchView.hasFocus()) {
          optionSearchView.clearFocus();
        }
      }
    });

    optionSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        // Gaining focus asks the window to show the soft keyboard; losing focus hides it with this
        // field's window token.
        if (b) {
          getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        else {
          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(optionSearchView.getWindowToken(), 0);
        }
      }
    });

    // The adapter shares autocompleteResults; while that list is empty it still reports one row,
    // which shows a prompt message.
    OptionSelectorAdapter adapter = new OptionSelectorAdapter(this, autocompleteResults);
    autocompleteListView.setAdapter(adapter);
    adapter.notifyDataSetChanged();



    // Sports and question templates
    getActiveSports();

    // With nothing selected yet, this draws only the "Add New Option" row.
    updateAnswerOptions();

    return rootView;
  }

  @Override
  public void setUserVisibleHint(boolean visible) {
    super.setUserVisibleHint(visible);

    // Make sure that we are currently visible
    if (visible) {
      // Shows the up arrow and sets the toolbar title each time this page becomes visible.
      TabBarActivity mActivity = (TabBarActivity) getActivity();
      mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      mActivity.setToolbarTitle("CREATE");

    }
  }

  private void getActiveSports() {
    // The default is an empty string, which leaves nothing to parse.
    String activeSportsJsonString = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("nf_active_qna_sports", "");
    Gson GSON = new Gson();
    JsonObject sportsJson = GSON.fromJson(activeSportsJsonString, JsonObject.class);
    // handleActiveSports runs only when the stored string parses to a JSON object; otherwise no
    // sport buttons are drawn and no sport is selected.
    if (activeSportsJsonString != "" && sportsJson != null) {
      handleActiveSports(sportsJson);
    }
  }

  /**
   * selectedSport must already be set, because its typeId is read when the request is built.
   */
  private void getQuestionTemplates() {
    showLoadingIndicator();
    ApiClient apiClient = new ApiClient(true);

    apiClient.zalroVikService.getQuestionTypes(selectedSport.typeId, new Callback<JsonObject>() {
      @Override
      public void success(JsonObject jsonObject, Response response) {
        // The indicator is hidden before the result is handled, so it also goes away when the
        // fragment has been detached.
        hideLoadingIndictator();
        // The spinner's adapter needs the activity, which is gone once the screen is left.
        if (getActivity() != null) {
          handleQuestionTemplates(jsonObject);
        }
      }

      @Override
      public void failure(RetrofitError error) {
        if (getActivity() != null) {
          Toast.makeText(getActivity(), "Error getting question templates, please try again later", Toast.LENGTH_LONG).show();
        }
        hideLoadingIndictator();
      }
    });

    return;
  }

  private void postCreateQuestion() {
    // Options must exceed the required count by at least one: with two required answers at least
    // three options are needed, and one option with one required answer shows the toast instead.
    if (selectedResults.size() >= requiredSelections + 1) {
      showLoadingIndicator();
      HashMap<String, String> answerOptionMap = new HashMap<>();
      for (AutocompleteResult result : selectedResults) {
        // Keys take the form "answer_options[<categoryId>]" and values are the gameId, so two
        // options with the same categoryId keep only the later one, and the logged Answer_Options
        // count is the map size, not selectedResults.size().
        answerOptionMap.put("answer_options[" + String.valueOf(result.categoryId) + "]", String.valueOf(result.gameId));
      }

      HashMap<String, String> flurryParams = new HashMap<>();
      flurryParams.put("Template_Id", String.valueOf(selectedQuestionTemplate.typeId));
      flurryParams.put("Required_Answers", String.valueOf(requiredSelections));
      flurryParams.put("Answer_Options", String.valueOf(answerOptionMap.size()));
      // The same create action is reported to three analytics services: Flurry, the Google
      // Analytics app tracker and Answers.
      FlurryAgent.logEvent("Create_Question", flurryParams);
      Tracker t = ((zalroVikApplication)getActivity().getApplication()).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
      t.send(new HitBuilders.EventBuilder().setCategory("Create").setAction("Button Press").setLabel("Create Question").build());
      Answers.getInstance().logCustom(new CustomEvent("Asked"));

      ApiClient apiClient = new ApiClient(true);
      apiClient.zalroVikService.postQuestion(selectedQuestionTemplate.typeId, requiredSelections, answerOptionMap, new Callback<JsonObject>() {
        @Override
        public void success(JsonObject jsonObject, Response response) {
          if (jsonObject != null) {
            JsonElement error = jsonObject.get("error");
            // A missing "error" field or an error of 0 counts as success; any other value shows a
            // toast, and a null body only hides the loading indicator.
            if (error == null || error.getAsInt() == 0) {
              handleCreateResponse(jsonObject);
            }
            else if (getActivity() != null) {
              Toast.makeText(getActivity(), "Error creating question, please try again later", Toast.LENGTH_LONG).show();
            }
          }

          hideLoadingIndictator();
        }

        @Override
        public void failure(RetrofitError error) {
          if (getActivity() != null) {
            Toast.makeText(getActivity(), "Error submitting question, please try again later", Toast.LENGTH_LONG).show();
          }
          hideLoadingIndictator();
        }
      });
    }
    else {
      Toast.makeText(getActivity(), "You must have at least one more answer option than required answers", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Keys are parsed as integer sport ids and values are read as labels; a non-numeric key throws
   * NumberFormatException out of this method.
   */
  private void handleActiveSports(JsonObject sportJson) {
    activeSports.clear();
    Set<Map.Entry<String, JsonElement>> sportSet = sportJson.entrySet();
    for (Map.Entry<String, JsonElement> sport : sportSet) {
      String sportLabel = sport.getValue().getAsString();
      String sportType = sport.getKey();
      activeSports.add(new CreatePair(sportLabel, Integer.parseInt(sportType)));
    }
    // Sorts by id in descending order, so ids 1, 5 and 3 become 5, 3 and 1, and the highest id
    // becomes the first, preselected button.
    Collections.sort(activeSports, new Comparator<CreatePair>() {
      @Override
      public int compare(CreatePair o1, CreatePair o2) {
        if (o2.typeId > o1.typeId)
          return 1;
        if (o2.typeId < o1.typeId)
          return -1;
        return 0;
      }
    });

    // Sized before the loop so that index i matches activeSports; if the activity is null the loop
    // is skipped and the array keeps only nulls.
    sportButtons = new View[activeSports.size()];
    if (activeSports.size() > 0) {
      // The first sport is selected right away and its templates are requested before the buttons
      // are drawn.
      selectedSport = activeSports.get(0);
      getQuestionTemplates();
    }

    LinearLayout sportLayout = (LinearLayout) rootView.findViewById(R.id.layout_SportButtonContainer);
    // Each button gets an equal share of the width: four sports give 0.25 each. With zero sports
    // the float division gives Infinity, but no buttons are added.
    float button_weight = 1.0f / activeSports.size();
    LinearLayout.LayoutParams sport_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, button_weight);
    boolean firstButton = true;
    // Clears earlier buttons so that a repeated call does not duplicate them.
    sportLayout.removeAllViews();
    if (getActivity() != null) {
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      for (int i = 0; i < activeSports.size(); i++) {
        LinearLayout b = (LinearLayout) inflater.inflate(R.layout.zalrovik_segment, null);
        GothamTextView textView = (GothamTextView)b.findViewById(R.id.segment_text);
        textView.setText(activeSports.get(i).name);
        if (firstButton) {
          b.setBackgroundColor(getResources().getColor(R.color.light_blue));
          textView.setTextColor(getResources().getColor(R.color.white));
          firstButton = false;
        }
        else {
          b.setBackgroundResource(R.drawable.lightblueborder);
          textView.setTextColor(getResources().getColor(R.color.light_blue));
        }
        textView.setTextSize(13);
        b.setLayoutParams(sport_param);
        // A final copy of the loop index is needed so each listener reports its own position.
        final int sportIdx = i;
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            selectedSportButton(sportIdx);
          }
        });
        sportLayout.addView(b);
        sportButtons[i] = b;
      }
    }
  }

  /**
   * Keys that do not parse as integers are skipped silently by the empty catch, unlike in
   * handleActiveSports.
   */
  private void handleQuestionTemplates(JsonObject templateJson) {
    questionTemplates.clear();
    Set<Map.Entry<String, JsonElement>> templateSet = templateJson.entrySet();
    for (Map.Entry<String, JsonElement> template : templateSet) {
      String templateLabel = template.getValue().getAsString();
      String templateId = template.getKey();
      try {
        questionTemplates.add(new CreatePair(templateLabel, Integer.parseInt(templateId)));
      } catch (NumberFormatException error) {
      }
    }
    // Sorts by id in ascending order, the opposite of the sports order.
    Collections.sort(questionTemplates, new Comparator<CreatePair>() {
      @Override
      public int compare(CreatePair o1, CreatePair o2) {
        if (o1.typeId > o2.typeId)
          return 1;
        if (o1.typeId < o2.typeId)
          return -1;
        return 0;
      }
    });

    ArrayList<String> templateStrings = new ArrayList<>();

    for (CreatePair template : questionTemplates) {
      templateStrings.add(template.name);
    }
    // The first template becomes the selection by default; with no templates, the placeholder goes
    // into the spinner but not into questionTemplates.
    if (templateStrings.size() > 0) {
      selectedQuestionTemplate = questionTemplates.get(0);
    }
    else {
      selectedQuestionTemplate = new CreatePair("No Templates Available", -1);
      templateStrings.add("No Templates Available");
    }
    // getActivity must be non-null here, which the success callback checks before calling this
    // method.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
      R.layout.question_template, templateStrings);

    adapter.setDropDownViewResource(R.layout.question_template);
    templateSpinner.setAdapter(adapter);
    templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        // The placeholder entry has no matching template
        if (i < questionTemplates.size()) {
          selectedQuestionTemplate = questionTemplates.get(i);
        }
        // Changing the template discards the picked options and redraws an empty list with just
        // the add row.
        selectedResults.clear();
        autocompleteResultViewArray.clear();
        updateAnswerOptions();
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });
    return;
  }

  /**
   * The response must carry a "question" object; the other sections are optional and apply only
   * when they are JSON objects.
   */
  private void handleCreateResponse(JsonObject response) {
    ArrayList<UserSelection> userSelections = new ArrayList<>();
    HashMap<Integer, Question> questionMap = new HashMap<>();
    HashMap<Integer, String> projectionMap = new HashMap<>();
    HashMap<Integer, String> statlineMap = new HashMap<>();

    boolean userSelectionExists = false;
    boolean projectionsExist = false;
    boolean statlinesExists = false;

    JsonObject questionObj = response.get("question").getAsJsonObject();
    // The question is built in the SELF view style and stored in a one-entry map keyed by its id,
    // so the shared Question helpers can update it.
    Question q = new Question(questionObj, false, 0, Question.ViewStyle.SELF);

    JsonElement userSelectionElement = response.get("user_selections");
    if (userSelectionElement != null && userSelectionElement.isJsonObject()) {
      userSelectionExists = true;
    }
    JsonElement projectionJson = response.get("projections");
    JsonElement statlineJson = response.get("statlines");

    if (projectionJson != null && projectionJson.isJsonObject()) {
      projectionsExist = true;
    }

    if (statlineJson != null && statlineJson.isJsonObject()) {
      statlinesExists = true;
    }

    questionMap.put(q.questionId, q);

    if (userSelectionExists) {
      JsonObject userSelectionJson = response.getAsJsonObject("user_selections");

      Set<Map.Entry<String, JsonElement>> selectionSet = userSelectionJson.entrySet();
      for (Map.Entry<String, JsonElement> selection : selectionSet) {
        // Entries under user_selections that are not objects are skipped.
        if (selection.getValue().isJsonObject()) {
          JsonObject userSelectionObject = selection.getValue().getAsJsonObject();
          userSelections.add(new UserSelection(userSelectionObject));
        }
      }

      Question.applyUserSelections(userSelections, questionMap, Question.ViewStyle.SELF);
    }

    if (projectionsExist) {
      JsonObject projectionJsonObject = projectionJson.getAsJsonObject();
      Set<Map.Entry<String, JsonElement>> projectionSet = projectionJsonObject.entrySet();
      for (Map.Entry<String, JsonElement> projection : projectionSet) {

        // Projection and statline keys are parsed as integer ids, and each value is read through
        // Utils.getStringNullSafe with "0" as the fallback argument.
        projectionMap.put(Integer.parseInt(projection.getKey()), Utils.getStringNullSafe(projection.getValue(), "0"));
      }
    }
    if (statlinesExists) {

      JsonObject statlineJsonObject = statlineJson.getAsJsonObject();
      Set<Map.Entry<String, JsonElement>> statlineSet = statlineJsonObject.entrySet();

      for (Map.Entry<String, JsonElement> statline : statlineSet) {
        statlineMap.put(Integer.parseInt(statline.getKey()), Utils.getStringNullSafe(statline.getValue(), "0"));
      }
    }

    // Runs even when both maps are empty.
    Question.applyProjections(projectionMap, statlineMap, questionMap);

    // Opens whatever question the map holds under the new id after the helpers have run, titled
    // with this screen's name.
    SingleQuestionFragment fragment = SingleQuestionFragment.newInstance(questionMap.get(q.questionId));
    fragment.setShowingChild(true);
    fragment.toolbarTitle = "CREATE";
    fragmentListener.onSwitchFragment(fragment);
  }

  /**
   * selectedQuestionTemplate still holds the previous sport's template until the new template
   * response replaces it.
   */
  private void selectedSportButton(int index) {
    selectedSport = activeSports.get(index);
    getQuestionTemplates(); // This re-gets question templates
    // Exactly one sport button gets the filled style and all others get the bordered style.
    for (int i = 0; i < sportButtons.length; i++) {
      View b = sportButtons[i];
      GothamTextView textView = (GothamTextView) b.findViewById(R.id.segment_text);
      if (i == index) {
        b.setBackgroundColor(getResources().getColor(R.color.light_blue));
        textView.setTextColor(getResources().getColor(R.color.white));
      }
      else {
        b.setBackgroundResource(R.drawable.lightblueborder);
        textView.setTextColor(getResources().getColor(R.color.light_blue));
      }
    }

    // Switching sport clears the picked options and redraws, just as a template change does.
    selectedResults.clear();
    autocompleteResultViewArray.clear();
    updateAnswerOptions();
  }

  private void selectedRequiredButton(int index) {
    // A button index of 0 to 2 maps to a required count of 1 to 3.
    requiredSelections = index + 1;
    for (int i = 0; i < requiredButtons.length; i++) {
      View v = requiredButtons[i];
      if (i == index) {
        v.setBackgroundColor(getResources().getColor(R.color.light_blue));
        GothamTextView textView = (GothamTextView)v.findViewById(R.id.segment_text);
        textView.setTextColor(getResources().getColor(R.color.white));
      }
      else {
        v.setBackgroundResource(R.drawable.lightblueborder);
        GothamTextView textView = (GothamTextView)v.findViewById(R.id.segment_text);
        textView.setTextColor(getResources().getColor(R.color.light_blue));
      }
    }
  }

  /**
   * Rebuilds the whole answer container from selectedResults each time, adding one row per option
   * and then the add row.
   */
  private void updateAnswerOptions() {
    // update layout with current options
    autocompleteResultViewArray.clear();
    LinearLayout autocompleteLayout = (LinearLayout)rootView.findViewById(R.id.layout_answer_container);
    autocompleteLayout.removeAllViews();

    // The counter runs down while the index size - i runs up: with three results, i = 3, 2, 1
    // gives indices 0, 1, 2, so rows appear in selection order.
    for (int i = selectedResults.size(); i > 0; i--) {
      final AutocompleteResult result = selectedResults.get(selectedResults.size() - i);
      AutocompleteResultView rView = new AutocompleteResultView(getActivity());
      rView.autocompleteTextView.setText(result.value);
      // The captured index stays correct because every removal redraws all rows with fresh
      // indices.
      final int resultIdx = selectedResults.size() - i; // Jank but works
      rView.xButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          removeResult(resultIdx);
        }
      });
      // Every row after the first gets an 8dp top margin.
      if (autocompleteResultViewArray.size() > 0) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, (int)Utils.pxFromDp(getActivity(), 8), 0, 0);
        rView.setLayoutParams(params);
        autocompleteResultViewArray.add(rView);
        autocompleteLayout.addView(rView, params);
      }
      else {
        autocompleteResultViewArray.add(rView);
        autocompleteLayout.addView(rView);
      }
    }
    // The add row appears only while fewer than four options are picked, so at most four can be
    // chosen here; with three required answers, exactly four are needed.
    if (autocompleteResultViewArray.size() < 4) {
      RelativeLayout relativeLayout = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.add_autocomplete_option_view, null);
      GothamTextView textView = (GothamTextView)relativeLayout.findViewById(R.id.autocomplete_result);
      textView.setText("Add New Option");
      textView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Until a template has loaded, tapping the add row does nothing.
          if (selectedQuestionTemplate != null) {
            answerOptionSearchView.setVisibility(View.VISIBLE);
            createScrollView.setVisibility(View.INVISIBLE);

            // Clears stale results so the overlay opens on the prompt message.
            autocompleteResults.clear();
            OptionSelectorAdapter adapter = (OptionSelectorAdapter) autocompleteListView.getAdapter();
            adapter.results = autocompleteResults;
            adapter.notifyDataSetChanged();
            // Setting empty text fires the TextWatcher with "", which sets validSearchTerm to
            // false and clears the results.
            optionSearchView.setText("");
            optionSearchView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the keyboard open for the newly focused search field.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
          }
        }
      });

      if (autocompleteResultViewArray.size() > 0) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, (int)Utils.pxFromDp(getActivity(), 8), 0, 0);
        relativeLayout.setLayoutParams(params);
        autocompleteResultViewArray.add(relativeLayout);
        autocompleteLayout.addView(relativeLayout, params);
      }
      else {
        autocompleteResultViewArray.add(relativeLayout);
        autocompleteLayout.addView(relativeLayout);
      }
    }
  }

  private void removeResult(int resultIndex) {
    // Removes by position, then redraws so that the remaining rows get updated indices.
    selectedResults.remove(resultIndex);
    updateAnswerOptions();
  }

  /**
   * Called from an adapter row tap; it appends the result and redraws, so the new option appears
   * last.
   */
  public void selectedResult(AutocompleteResult result) {
    AutocompleteResultView resultView = new AutocompleteResultView(getActivity());
    resultView.autocompleteTextView.setText(result.value);
    selectedResults.add(result);
    updateAnswerOptions();
    return;
  }

  private void getAnswerOptionsForString(String s) {
    // The search runs only for three or more characters: "ab" clears the list, while "abc" posts a
    // search for the current template id.
    if (s.length() > 2 && selectedQuestionTemplate != null) {
      validSearchTerm = true;
      ApiClient apiClient = new ApiClient(true);

      apiClient.zalroVikService.postAnswerOptionSearch(selectedQuestionTemplate.typeId, s, new Callback<JsonObject>() {
        @Override
        public void success(JsonObject jsonObject, Response response) {
          handleAnswerOptionResults(jsonObject);
        }

        @Override
        public void failure(RetrofitError error) {
          // Error, just don't update
          if (getActivity() != null) {
            Toast.makeText(getActivity(), "Error getting answer options, please try again later", Toast.LENGTH_LONG).show();
          }
        }
      });
    }
    else {
      // Short text resets the list so the adapter shows "Type three characters to start".
      validSearchTerm = false;
      autocompleteResults.clear();
      OptionSelectorAdapter adapter = (OptionSelectorAdapter) autocompleteListView.getAdapter();
      adapter.results = autocompleteResults;
      adapter.notifyDataSetChanged();
    }
  }

  private void handleAnswerOptionResults(JsonObject jsonObject) {
    // The response must contain an "answer_options" array; each element is turned into an
    // AutocompleteResult.
    JsonArray arrayJson = jsonObject.getAsJsonArray("answer_options");
    autocompleteResults.clear();
    for (JsonElement jsonElement: arrayJson) {
      AutocompleteResult autocompleteResult = AutocompleteResult.AutocompleteAnswerOptionResult(jsonElement.getAsJsonObject());
      // Results that selectedResults already contains, as judged by contains, are left out of the
      // list.
      if (!selectedResults.contains(autocompleteResult))
        autocompleteResults.add(autocompleteResult);
    }

    OptionSelectorAdapter adapter = (OptionSelectorAdapter) autocompleteListView.getAdapter();
    adapter.results = autocompleteResults;
    adapter.notifyDataSetChanged();
    return;
  }

  /**
   * Lists search results as tappable rows or, when the list is empty, a single message row.
   */
  private class OptionSelectorAdapter extends BaseAdapter {
    private Context mContext;
    public ArrayList<AutocompleteResult> results;
    private CreateFragment mFragment;

    public OptionSelectorAdapter(CreateFragment f, ArrayList<AutocompleteResult> r) {
      mContext = f.getActivity();
      results = r;
      mFragment = f;
    }

    @Override
    public int getCount() {
      // Reports at least one row so that a message row can be shown while the list is empty.
      return results.size() > 0 ? results.size() : 1;
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      // The view type depends only on whether results exist: 0 means a result row and 1 means the
      // message row; both types use the same layout.
      return results.size() > 0 ? 0 : 1;
    }

    @Override
    public Object getItem(int i) {
      // No item lookup is supported; the rows read from results directly.
      return null;
    }

    @Override
    public long getItemId(int i) {
      return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      // A recycled view is reused; otherwise the shared row layout is inflated.
      if (v == null) {
        LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        v = vi.inflate(R.layout.autocomplete_result, null);
      }

      if (getItemViewType(position) == 0) {
        // Load with results
        final AutocompleteResult result = results.get(position);

        GothamTextView textView = (GothamTextView) v.findViewById(R.id.autocomplete_result_label);
        // Shows the result's start time as month/day, then 12-hour time with AM/PM and the time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("M/d - h:mm a zzz");
        String dateString = sdf.format(result.startTime);
        textView.setText(result.value + " : " + dateString);

        v.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Clearing focus hides the keyboard before the option is added and the overlay gives
            // way to the create form.
            mFragment.optionSearchView.clearFocus();
            mFragment.selectedResult(result);
            mFragment.answerOptionSearchView.setVisibility(View.INVISIBLE);
            mFragment.createScrollView.setVisibility(View.VISIBLE);
          }
        });
      }
      else {
        // No results, message
        GothamTextView textView = (GothamTextView) v.findViewById(R.id.autocomplete_result_label);
        // Tells apart a search of three or more characters that found nothing from text that is
        // too short to search.
        if (mFragment.validSearchTerm)
        {
          textView.setText("No results");
        }
        else {
          textView.setText("Type three characters to start");
        }

      }

      return v;
    }
  }

  /**
   * A display label paired with a numeric id, used for both sports and question templates; an id
   * of -1 marks the no-templates placeholder.
   */
  class CreatePair {
    String name;
    int typeId;
    CreatePair(String n, int i) {
      name = n;
      typeId = i;
    }
  }

}
